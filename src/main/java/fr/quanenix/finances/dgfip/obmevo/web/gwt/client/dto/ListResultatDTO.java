/*
 * Keeps the fields shown in a result list in display order, plus a separate ordered list of sort
 * fields; toString renders both as an XML-like block.
 */
package fr.quanenix.finances.dgfip.obmevo.web.gwt.client.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class ListResultatDTO implements Serializable{

	private ArrayList<DisplayableFieldDTO> fields=new ArrayList<DisplayableFieldDTO>();
	private ArrayList<DisplayableFieldDTO> sortFields=new ArrayList<DisplayableFieldDTO>();
	
	/**
	 * Skips a field already present by equals, so the display list holds no duplicates.
	 */
	public void addField(DisplayableFieldDTO field){
		if(!fields.contains(field))
			fields.add(field);
	}
	
	/**
	 * Moves the field one step earlier; for example, [a,b,c] with index 2 gives [a,c,b], while
	 * index 0 changes nothing.
	 */
	public void moveFieldUp(int index){
		if(index>0){
			DisplayableFieldDTO field=fields.remove(index);
			fields.add(index-1, field);
		}
	}
	
	public void moveFieldDown(int index){
		if(index<(fields.size()-1)){
			DisplayableFieldDTO field=fields.remove(index);
			fields.add(index+1, field);
		}
	}
	
	/**
	 * Adds only a displayed field whose sort order and sort position are not -1, inserting it at
	 * its sort position. That position must lie between 0 and the list size, or ArrayList.add
	 * throws.
	 */
	public boolean addSortField(DisplayableFieldDTO field){
		boolean ret=false;
		if(field.isDisplay() && field.getSortOrder()!=-1 && field.getSortPosition()!=-1){
			sortFields.add(field.getSortPosition(), field);
			ret=true;
		}
		return ret;
	}
	
	public DisplayableFieldDTO removeSortField(int position){
		return sortFields.remove(position);
	}

	public ArrayList<DisplayableFieldDTO> getDisplayableFields() {
		return fields;
	}

	public ArrayList<DisplayableFieldDTO> getSortedFields() {
		return sortFields;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<lr>\n");
		sb.append("\t<fields>\n");
		for(DisplayableFieldDTO field:fields){
			sb.append("\t\t").append(field.toString()).append("\n");
		}
		sb.append("\t</fields>\n");
		sb.append("\t<sort>\n");
		for(DisplayableFieldDTO field:sortFields){
			sb.append("\t\t").append(field.toString()).append("\n");
		}
		sb.append("\t</sort>\n</lr>\n");
		return sb.toString();
	}
	

}

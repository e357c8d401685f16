/*
 * A transform keyed by a ContextHelper.METHODS constant that also owns an ordered, directly
 * mutable list of child transforms, so methods and tokens nest into a tree.
 */
package fr.quanenix.finances.helios.axis.api.impl.types;

import fr.quanenix.finances.helios.axis.api.impl.ContextHelper;

import java.util.ArrayList;
import java.util.List;

public class TransformMethod extends Transform<ContextHelper.METHODS> {

	private List<Transform<?>> liste = new ArrayList<Transform<?>>();

	public TransformMethod(ContextHelper.METHODS m) {
		super(m);
	}

	public ContextHelper.METHODS getMethod() {
		return super.getData();
	}

	public List<Transform<?>> getChilds() {
		return liste;
	}
}

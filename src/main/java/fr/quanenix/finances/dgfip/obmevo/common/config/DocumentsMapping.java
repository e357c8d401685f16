/*
 * Tells the XmlMarshalParser which model class to build for each XML tag of a document definition;
 * Loader creates one instance per load and hands it to the parser of every definition file. The
 * constructor fills the whole table at once. Several tags share a class, so the class of an
 * instance alone does not say which tag produced it.
 */
package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.dgfip.obmevo.controls.core.models.ParamModel;

import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Correspondance balise / classe des définitions de documents, pour le XmlMarshalParser. Les
 * analyseurs d'autres fichiers qui contiennent des morceaux de définition (résultats sérialisés,
 * recherches enregistrées) l'étendent avec leurs propres balises.
 */
public class DocumentsMapping extends HashMap<QName, Class> {

	private static final long serialVersionUID = 1L;

	public DocumentsMapping () {
		super ();
		put (DocumentModel.QN, DocumentModel.class);
		put (NamespaceModel.QN, NamespaceModel.class);
		put (EtatModel.QN, EtatModel.class);
		put (ElementModel.QN, ElementModel.class);
		put (XPathModel.QN, XPathModel.class);
		// The nomenclature code path tag yields an XPathModel, the same class as the plain xpath
		// tag; only the tag differs.
		put (RefNomenclatureModel.QN_CODE_PATH, XPathModel.class);
		put (ListeResultatModel.QN, ListeResultatModel.class);
		put (ChampModel.QN, ChampModel.class);
		put (HiddenModel.QN, HiddenModel.class);
		put (CritereModel.QN, CritereModel.class);
		put (CritereRefModel.QN, CritereRefModel.class);
		put (InputModel.QN, InputModel.class);
		put (SelectModel.QN, SelectModel.class);
		put (OptionModel.QN, OptionModel.class);
		put (RecherchePaireModel.QN, RecherchePaireModel.class);
		put (SpecialKeyEntryModel.QN, SpecialKeyEntryModel.class);
		put (ResourceRefModel.QN, ResourceRefModel.class);
		put (ResourceModel.QN, ResourceModel.class);
		put (PluginModel.QN, PluginModel.class);
		put (PropertyModel.QN, PropertyModel.class);
		put (RechercheModel.QN, RechercheModel.class);
		put (SpecialKeyModel.QN, SpecialKeyModel.class);
		put (CollectivitePathModel.QN, CollectivitePathModel.class);
		put (CollectivitePathModel.QN_BUDGET, CollectivitePathModel.class);
		put (ParentModel.QN, ParentModel.class);
		put (RefNomenclatureModel.QN, RefNomenclatureModel.class);
		// These tags reuse generic classes rather than classes of their own: a default budget
		// becomes an OptionModel, a control parameter a PropertyModel, and both the control
		// message and rule tags a MessageModel.
		put (DocumentModel.QN_DEFAULT_BUDGET, OptionModel.class);
		put (DocumentModel.QN_CONTROL_PARAMETER, PropertyModel.class);
		put (ControlModel.QN, ControlModel.class);
		put (ControlModel.QN_MESSAGE, MessageModel.class);
		put (ControlModel.QN_REGLE, MessageModel.class);
		put (ParamModel.QN, ParamModel.class);
		put (ProcessorModel.QN, ProcessorModel.class);
		put (PjRefHandler.QN, PjRefHandler.class);
		put (PJRefInfo.QN, PJRefInfo.class);
	}
}

package fr.quanenix.finances.dgfip.obmevo.common.config;

import fr.quanenix.finances.cp.utils.xml.marshal.InvalidXmlDefinition;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlAttributes;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlMarshallable;
import fr.quanenix.finances.cp.utils.xml.marshal.XmlOutputter;
import fr.quanenix.finances.dgfip.utils.Pair;
import fr.quanenix.finances.dgfip.utils.xml.NamespaceContextImpl;
import fr.quanenix.finances.dgfip.utils.xml.transform.AbstractURIResolver;
import fr.quanenix.finances.dgfip.utils.xml.transform.CustomURIResolver;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Définition d'un type de document : ses états et leurs éléments, les préfixes de ses chemins
 * XPath, où lire collectivité, budget et clés spéciales, son référentiel, ses ressources et ses
 * contrôles. Un document peut en étendre un autre (attribut extends) : il en reprend alors tout ce
 * qu'il ne définit pas lui-même.
 */
public class DocumentModel extends AbstractModel {

	public static final QName QN = new QName ("document");
	public static final QName QN_DEFAULT_BUDGET = new QName ("default-budget");
	public static final QName QN_CONTROL_PARAMETER = new QName ("control-parameter");

	private String id;
	private String titre;
	private String extendedDocId;
	private Boolean importable;
	private String displayInMenuIf;
	private String referentiel;
	private String referentielXsltFile;
	private String libelleCollectivite;
	private String customLinkResolver;
	private String baseDirectory;
	private String importerClass;
	private String writerClass;
	private String txt2XmlClass;
	private Map<String, String> namespaces = new LinkedHashMap<String, String> ();
	private Map<String, EtatModel> etats = new LinkedHashMap<String, EtatModel> ();
	private List<SpecialKeyModel> specialKeys = new ArrayList<SpecialKeyModel> ();
	private CollectivitePathModel collectivitePath;
	private CollectivitePathModel budgetPath;
	private RefNomenclatureModel referenceNomenclaturePath;
	private Map<String, ResourceModel> resources = new LinkedHashMap<String, ResourceModel> ();
	private List<OptionModel> defaultBudgets = new ArrayList<OptionModel> ();
	private Map<String, ControlModel> controls = new LinkedHashMap<String, ControlModel> ();
	private List<ProcessorModel> processors = new ArrayList<ProcessorModel> ();
	private List<PropertyModel> controlParameters = new ArrayList<PropertyModel> ();
	private NamespaceContextImpl namespaceContext;

	public DocumentModel (QName qname) {
		super (qname);
	}

	public XmlMarshallable getAttributes (XmlAttributes attributes) {
		id = attributes.getValue ("id");
		titre = attributes.getValue ("titre");
		extendedDocId = attributes.getValue ("extends");
		String s = attributes.getValue ("importable");
		importable = s == null ? null : Boolean.valueOf (bool (s, false));
		displayInMenuIf = attributes.getValue ("display-in-menu-if");
		referentiel = attributes.getValue ("referentiel");
		referentielXsltFile = attributes.getValue ("referentiel-xslt");
		libelleCollectivite = attributes.getValue ("libelle-collectivite");
		customLinkResolver = attributes.getValue ("custom-link-resolver");
		importerClass = attributes.getValue ("importer");
		writerClass = attributes.getValue ("writer");
		txt2XmlClass = attributes.getValue ("txt2xml");
		return this;
	}

	@Override
	public void addChild (XmlMarshallable child, QName tag) throws SAXException {
		if (child instanceof NamespaceModel) {
			NamespaceModel nm = (NamespaceModel) child;
			namespaces.put (nm.prefix, nm.uri);
		} else if (child instanceof EtatModel) {
			EtatModel em = (EtatModel) child;
			if (etats.put (em.getId (), em) != null) {
				throw new InvalidXmlDefinition ("etat " + em.getId () + " défini deux fois");
			}
			em.setParent (this);
		} else if (child instanceof SpecialKeyModel) {
			specialKeys.add ((SpecialKeyModel) child);
		} else if (child instanceof CollectivitePathModel && CollectivitePathModel.QN_BUDGET.equals (tag)) {
			budgetPath = (CollectivitePathModel) child;
		} else if (child instanceof CollectivitePathModel) {
			collectivitePath = (CollectivitePathModel) child;
		} else if (child instanceof RefNomenclatureModel) {
			referenceNomenclaturePath = (RefNomenclatureModel) child;
		} else if (child instanceof ResourceModel) {
			ResourceModel rm = (ResourceModel) child;
			resources.put (rm.getId (), rm);
		} else if (child instanceof OptionModel && QN_DEFAULT_BUDGET.equals (tag)) {
			defaultBudgets.add ((OptionModel) child);
		} else if (child instanceof ControlModel) {
			ControlModel cm = (ControlModel) child;
			if (controls.put (cm.getId (), cm) != null) {
				throw new InvalidXmlDefinition ("contrôle " + cm.getId () + " défini deux fois");
			}
		} else if (child instanceof ProcessorModel) {
			processors.add ((ProcessorModel) child);
		} else if (child instanceof PropertyModel && QN_CONTROL_PARAMETER.equals (tag)) {
			controlParameters.add ((PropertyModel) child);
		} else {
			super.addChild (child, tag);
		}
	}

	@Override
	public void validate () throws InvalidXmlDefinition {
		required ("id", id);
		if (extendedDocId == null && etats.isEmpty ()) {
			throw new InvalidXmlDefinition ("document " + id + " sans etat");
		}
	}

	/**
	 * Reprend du document étendu ce que celui-ci ne définit pas : préfixes, états (par id),
	 * clés spéciales, chemins, référentiel, ressources, budgets par défaut, contrôles (par id) et
	 * processeurs. Les états repris restent ceux du document étendu (leurs XSL sont dans son
	 * répertoire).
	 */
	void inheritFrom (DocumentModel ext) {
		for (Map.Entry<String, String> e : ext.namespaces.entrySet ()) {
			namespaces.putIfAbsent (e.getKey (), e.getValue ());
		}
		for (EtatModel em : ext.etats.values ()) {
			etats.putIfAbsent (em.getId (), em);
		}
		if (specialKeys.isEmpty ()) {
			specialKeys.addAll (ext.specialKeys);
		}
		if (collectivitePath == null) {
			collectivitePath = ext.collectivitePath;
		}
		if (budgetPath == null) {
			budgetPath = ext.budgetPath;
		}
		if (referenceNomenclaturePath == null) {
			referenceNomenclaturePath = ext.referenceNomenclaturePath;
		}
		for (ResourceModel rm : ext.resources.values ()) {
			resources.putIfAbsent (rm.getId (), rm);
		}
		if (defaultBudgets.isEmpty ()) {
			defaultBudgets.addAll (ext.defaultBudgets);
		}
		for (ControlModel cm : ext.controls.values ()) {
			controls.putIfAbsent (cm.getId (), cm);
		}
		if (processors.isEmpty ()) {
			processors.addAll (ext.processors);
		}
		if (controlParameters.isEmpty ()) {
			controlParameters.addAll (ext.controlParameters);
		}
		if (importable == null) {
			importable = ext.importable;
		}
		if (referentiel == null) {
			referentiel = ext.referentiel;
			referentielXsltFile = ext.referentielXsltFile == null ? null : rebase (ext.baseDirectory, ext.referentielXsltFile);
		}
		if (libelleCollectivite == null) {
			libelleCollectivite = ext.libelleCollectivite;
		}
		if (customLinkResolver == null) {
			customLinkResolver = ext.customLinkResolver;
		}
		if (importerClass == null) {
			importerClass = ext.importerClass;
		}
		if (writerClass == null) {
			writerClass = ext.writerClass;
		}
		if (txt2XmlClass == null) {
			txt2XmlClass = ext.txt2XmlClass;
		}
		namespaceContext = null;
	}

	/** chemin relatif au répertoire de ce document d'un fichier relatif au répertoire extDirectory */
	private String rebase (String extDirectory, String file) {
		Path target = Paths.get (extDirectory).resolve (file).toAbsolutePath ().normalize ();
		Path base = Paths.get (baseDirectory).toAbsolutePath ().normalize ();
		return base.relativize (target).toString ().replace (File.separatorChar, '/');
	}

	public String getId () {
		return id;
	}

	/** l'identifiant du type de document, tel que les contrôles le reportent dans leurs anomalies */
	public String getDocumentId () {
		return id;
	}

	public String getTitre () {
		return titre;
	}

	/** l'id du document étendu, null si le document n'en étend pas */
	public String getExtendedDocId () {
		return extendedDocId;
	}

	public boolean isImportable () {
		return importable != null && importable.booleanValue ();
	}

	/** nom de la propriété qui doit valoir "true" pour que le document soit proposé ; null = toujours */
	public String getDisplayInMenuIf () {
		return displayInMenuIf;
	}

	/** nom local de l'élément qui porte le référentiel dans les documents */
	public String getReferentiel () {
		return referentiel;
	}

	/** XSL d'affichage du référentiel, relative au répertoire du document ; null s'il n'y en a pas */
	public String getReferentielXsltFile () {
		return referentielXsltFile;
	}

	public String getLibelleCollectivite () {
		return libelleCollectivite;
	}

	/** le répertoire du fichier de définition, auquel les XSL sont relatives */
	public String getBaseDirectory () {
		return baseDirectory;
	}

	void setBaseDirectory (String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getCustomLinkResolverName () {
		return customLinkResolver;
	}

	/** classe de l'importeur (sous-classe de DefaultImporter) ; null : l'importeur par défaut */
	public String getImporterClass () {
		return importerClass;
	}

	/** classe qui réécrit le fichier à l'import (sous-classe d'AbstractWriter) ; null : le fichier tel quel */
	public String getWriterClass () {
		return writerClass;
	}

	/** classe qui convertit un fichier texte en XML avant l'import (Txt2Xml) ; null : pas de conversion */
	public String getTxt2XmlClass () {
		return txt2XmlClass;
	}

	public NamespaceContext getNamespaces () {
		if (namespaceContext == null) {
			NamespaceContextImpl ctx = new NamespaceContextImpl ();
			for (Map.Entry<String, String> e : namespaces.entrySet ()) {
				ctx.addMapping (e.getKey (), e.getValue ());
			}
			namespaceContext = ctx;
		}
		return namespaceContext;
	}

	public Collection<EtatModel> getEtats () {
		return etats.values ();
	}

	public EtatModel getEtatById (String id) {
		return etats.get (id);
	}

	/** l'état marqué default-browsable, sinon le premier état qui a un élément affichable */
	public EtatModel getDefaultBrowsableEtat () {
		EtatModel first = null;
		for (EtatModel em : etats.values ()) {
			if (em.isDefaultBrowsable ()) {
				return em;
			}
			if (first == null && em.getBrowsableElement () != null) {
				first = em;
			}
		}
		return first;
	}

	public List<SpecialKeyModel> getSpecialKeys () {
		return specialKeys;
	}

	public CollectivitePathModel getCollectivitePath () {
		return collectivitePath;
	}

	public CollectivitePathModel getBudgetPath () {
		return budgetPath;
	}

	public RefNomenclatureModel getReferenceNomenclaturePath () {
		return referenceNomenclaturePath;
	}

	public ResourceModel getResource (String refId) {
		return resources.get (refId);
	}

	/** budgets proposés pour les documents qui n'en portent pas */
	public Collection<Pair> getDefaultBudgets () {
		List<Pair> ret = new ArrayList<Pair> ();
		for (OptionModel om : defaultBudgets) {
			ret.add (new Pair (om.getValue (), om.getLibelle ()));
		}
		return ret;
	}

	public ControlModel getControlById (String id) {
		return controls.get (id);
	}

	public Collection<ControlModel> getControls () {
		return controls.values ();
	}

	public List<ProcessorModel> getProcessors () {
		return processors;
	}

	/**
	 * Paramètres des contrôles lus dans le document (nom, chemin XPath en valeur) quand l'import
	 * n'impose pas la collectivité : ceux de la collectivité que le document porte.
	 */
	public List<PropertyModel> getControlParameters () {
		return controlParameters;
	}

	/**
	 * Un résolveur d'URI pour les XSL du document, qui résout les chemins relatifs depuis son
	 * répertoire ; AbstractURIResolver.initializationHelper le prépare pour chaque transformation.
	 */
	public AbstractURIResolver createUriResolver () {
		try {
			return new CustomURIResolver (null, new File (baseDirectory).toURI ().toURL ().toExternalForm ());
		} catch (MalformedURLException e) {
			throw new IllegalStateException (e);
		}
	}

	public void marshall (XmlOutputter out) {
		out.startTag (qname);
		attr (out, "id", id);
		attr (out, "titre", titre);
		attr (out, "extends", extendedDocId);
		if (importable != null) {
			out.addAttribute ("importable", importable.booleanValue ());
		}
		attr (out, "display-in-menu-if", displayInMenuIf);
		attr (out, "referentiel", referentiel);
		attr (out, "referentiel-xslt", referentielXsltFile);
		attr (out, "libelle-collectivite", libelleCollectivite);
		attr (out, "custom-link-resolver", customLinkResolver);
		attr (out, "importer", importerClass);
		attr (out, "writer", writerClass);
		attr (out, "txt2xml", txt2XmlClass);
		for (Map.Entry<String, String> e : namespaces.entrySet ()) {
			out.startTag (NamespaceModel.QN);
			out.addAttribute ("prefix", e.getKey ());
			out.addAttribute ("uri", e.getValue ());
			out.endTag (NamespaceModel.QN);
		}
		if (collectivitePath != null) {
			collectivitePath.marshall (out);
		}
		if (budgetPath != null) {
			budgetPath.marshall (out);
		}
		for (SpecialKeyModel skm : specialKeys) {
			skm.marshall (out);
		}
		if (referenceNomenclaturePath != null) {
			referenceNomenclaturePath.marshall (out);
		}
		for (OptionModel om : defaultBudgets) {
			om.marshall (out);
		}
		for (ResourceModel rm : resources.values ()) {
			rm.marshall (out);
		}
		for (EtatModel em : etats.values ()) {
			em.marshall (out);
		}
		for (ProcessorModel pm : processors) {
			pm.marshall (out);
		}
		for (PropertyModel pm : controlParameters) {
			pm.marshall (out);
		}
		for (ControlModel cm : controls.values ()) {
			cm.marshall (out);
		}
		out.endTag (qname);
	}
}

package fr.quanenix.finances.cp.obmevo.ui;

import fr.quanenix.finances.cp.obmevo.auth.AuthenticationCancelationException;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationFactory;
import fr.quanenix.finances.cp.obmevo.auth.AuthenticationManager;
import fr.quanenix.finances.cp.obmevo.auth.DlgLogin;
import fr.quanenix.finances.cp.obmevo.common.listeners.StartListener;
import fr.quanenix.finances.cp.obmevo.importers.batch.ImportServiceBatchProvider;
import fr.quanenix.finances.cp.obmevo.ui.admin.ParamSaver;
import fr.quanenix.finances.cp.obmevo.ui.admin.PnlProfils;
import fr.quanenix.finances.cp.obmevo.ui.search.SearchWindow;
import fr.quanenix.finances.cp.obmevo.updater.DlgConfirmDownloadUpdate;
import fr.quanenix.finances.cp.obmevo.updater.GeneratorHelpIndex;
import fr.quanenix.finances.cp.obmevo.updater.UpdateUtil;
import fr.quanenix.finances.cp.utils.PropertiesExpansion;
import fr.quanenix.finances.cp.utils.ui.DisplayExceptionDlg;
import fr.quanenix.finances.cp.utils.ui.IhmFactory;
import fr.quanenix.finances.cp.utils.ui.RamViewer;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngine;
import fr.quanenix.finances.dgfip.obmevo.auth.AuthEngineFactory;
import fr.quanenix.finances.dgfip.obmevo.auth.ObmevoUser;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgAdmin;
import fr.quanenix.finances.dgfip.obmevo.auth.impl.std.db.ui.DlgSelectCollectivite;
import fr.quanenix.finances.dgfip.obmevo.common.FileInfo;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.DocumentsModel;
import fr.quanenix.finances.dgfip.obmevo.common.config.Loader;
import fr.quanenix.finances.dgfip.obmevo.data.DataLayerManager;
import fr.quanenix.finances.dgfip.obmevo.importers.DefaultImporter;
import fr.quanenix.finances.dgfip.obmevo.importers.ImportToolServiceProviderFactory;
import fr.quanenix.finances.dgfip.obmevo.tools.AbstractTool;
import fr.quanenix.finances.dgfip.obmevo.tools.MenuTitle;
import fr.quanenix.finances.dgfip.obmevo.tools.ToolServiceProviderFactory;
import fr.quanenix.finances.dgfip.obmevo.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.SecondaryLoop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.apache.log4j.Logger;

/**
 * La fenêtre principale du poste de travail. Construite par l'écran d'accueil (Splash), elle
 * démarre l'application en lui rendant compte de l'avancement : propriétés de l'application (le
 * fichier donné en premier argument, par-dessus les propriétés système), définitions des
 * documents, couche de données (et ses mises à jour de la base), connexion de l'utilisateur,
 * recherche des mises à jour des composants ; puis elle s'affiche avec ses menus : Fichier
 * (import, préférences), Documents, Outils (les outils des répertoires de obmevo.tools.directory),
 * Administration selon les droits, et Aide, toujours le dernier.
 */
public class MainWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(MainWindow.class);

	/** propriété système des répertoires (séparés par des virgules) où chercher les outils */
	public static final String PROP_TOOLS_DIRECTORY = "obmevo.tools.directory";

	private static MainWindow instance;

	private final StartListener sl;
	private final PropertiesExpansion envProperties = new PropertiesExpansion();
	private DocumentsModel docModels;
	private ObmevoUser connectedUser;

	private final JDesktopPane desktop = new JDesktopPane();
	private final JMenu mnuDocuments = new JMenu("Documents");
	private final JMenu mnuAide = new JMenu("Aide");
	private JMenuItem mnuImport;

	public MainWindow(String title, StartListener sl, final String[] args) {
		super(title);
		instance = this;
		this.sl = sl;
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			// les étapes longues tournent à côté, pendant que l'écran d'accueil et l'avancement des
			// mises à jour de la base se dessinent
			final Exception[] failure = new Exception[1];
			final SecondaryLoop loop = getToolkit().getSystemEventQueue().createSecondaryLoop();
			final Thread starter = new Thread("demarrage") {
				@Override
				public void run() {
					try {
						startData(args);
					} catch (Exception ex) {
						failure[0] = ex;
					} finally {
						loop.exit();
					}
				}
			};
			EventQueue.invokeLater(starter::start);
			loop.enter();
			if (failure[0] != null) {
				throw failure[0];
			}
			createMenus();
			progress("Connexion");
			if (!login()) {
				System.exit(0);
			}
			fillMenus();
			progress("Recherche des mises à jour");
			checkUpdates();
			createContent();
			if (sl != null) {
				sl.completeProgress();
			}
			setVisible(true);
		} catch (Exception ex) {
			logger.fatal("démarrage impossible", ex);
			new DisplayExceptionDlg(ex);
			System.exit(1);
		}
	}

	public static MainWindow getInstance() {
		return instance;
	}

	/** les propriétés de l'application (celles du système, puis celles de son fichier) */
	public PropertiesExpansion getEnvProperties() {
		return envProperties;
	}

	public ObmevoUser getConnectedUser() {
		return connectedUser;
	}

	public DocumentsModel getDocModels() {
		return docModels;
	}

	/** importe le fichier par le moteur d'import, au nom de l'utilisateur connecté */
	public FileInfo importFile(File file, DocumentModel dm) throws ReflectiveOperationException {
		DefaultImporter importer = DefaultImporter.newInstance(dm, connectedUser, envProperties, new ImportServiceBatchProvider(null, null, null));
		try {
			return importer.importDocument(file);
		} finally {
			importer.done();
		}
	}

	/** le bureau où s'ouvrent les fenêtres internes (visualiseur, aide...) */
	public JDesktopPane getDesktop() {
		return desktop;
	}

	private void progress(String msg) {
		logger.info(msg);
		if (sl != null) {
			sl.notifyMessage(msg);
			sl.pushProgress();
		}
	}

	/** propriétés, définitions des documents, couche de données (hors de l'EDT) */
	protected void startData(String[] args) throws Exception {
		progress("Lecture des propriétés");
		envProperties.putAll(System.getProperties());
		if (args != null && args.length > 0) {
			try (InputStream is = new FileInputStream(args[0])) {
				envProperties.load(is);
			}
		}
		// les outils lancés d'ici trouvent les services de l'application
		if (System.getProperty(ToolServiceProviderFactory.class.getName()) == null) {
			System.setProperty(ToolServiceProviderFactory.class.getName(), ImportToolServiceProviderFactory.class.getName());
		}
		progress("Lecture des définitions de documents");
		docModels = Loader.getDocumentsInfos(null);
		progress("Démarrage de la couche de données");
		Class.forName("fr.quanenix.finances.cp.obmevo.data.impl.MySqlDataLayer");
		DataLayerManager.setDataImpl("mysql");
	}

	/**
	 * Connecte l'utilisateur : par le gestionnaire du fichier obmevo.authentication.config.filename
	 * s'il est donné, sinon par le moteur de la table PARAMETERS. Faux si l'utilisateur renonce.
	 */
	protected boolean login() throws Exception {
		if (System.getProperty(AuthenticationFactory.PROP_CONFIG_FILE_NAME) != null) {
			AuthenticationManager manager;
			try {
				manager = AuthenticationFactory.getManager(this);
			} catch (AuthenticationCancelationException acEx) {
				return false;
			}
			while (connectedUser == null) {
				fr.quanenix.finances.cp.obmevo.auth.ObmevoUser user = manager.getProvider().getUser();
				if (user == null) {
					return false;
				}
				if (manager.getChecker().authenticate(user)) {
					connectedUser = user;
				} else {
					refused();
				}
			}
			return true;
		}
		AuthEngine engine = AuthEngineFactory.getAuthEngine();
		while (connectedUser == null) {
			String login = null;
			String password = null;
			if (engine.isLoginRequired()) {
				DlgLogin dlg = new DlgLogin(this);
				if (!dlg.run()) {
					return false;
				}
				login = dlg.getUserName();
				password = dlg.getPassword();
			}
			connectedUser = AuthEngineFactory.login(login, password);
			if (connectedUser == null) {
				refused();
				if (!engine.isLoginRequired()) {
					return false;
				}
			}
		}
		return true;
	}

	private void refused() {
		JOptionPane.showMessageDialog(this, "Identifiant ou mot de passe refusé", "Authentification", JOptionPane.ERROR_MESSAGE);
	}

	/** la barre de menus, avant la connexion (un moteur peut y ajouter son menu) */
	protected void createMenus() throws IOException {
		JMenuBar bar = new JMenuBar();
		JMenu mnuFichier = new JMenu("Fichier");
		mnuFichier.add(mnuImport = item("Importer un fichier...", () -> new ImportAction(this).run()));
		mnuFichier.add(item("Préférences...", this::showPreferences));
		mnuFichier.addSeparator();
		mnuFichier.add(item("Quitter", () -> System.exit(0)));
		bar.add(mnuFichier);
		bar.add(mnuDocuments);
		JMenu mnuOutils = new JMenu("Outils");
		for (Map.Entry<String, Class<?>> tool : findTools(envProperties.getProperty(PROP_TOOLS_DIRECTORY), envProperties).entrySet()) {
			final Class<?> clazz = tool.getValue();
			mnuOutils.add(item(tool.getKey(), () -> runTool(clazz)));
		}
		bar.add(mnuOutils);
		mnuAide.add(item("Index de l'aide", this::showHelpIndex));
		bar.add(mnuAide);
		setJMenuBar(bar);
	}

	/** les menus qui dépendent de l'utilisateur connecté */
	protected void fillMenus() {
		mnuImport.setEnabled(connectedUser.hasRole(DefaultImporter.ROLE_IMPORT));
		for (DocumentModel dm : docModels.getDocuments()) {
			if (isDisplayed(dm) && connectedUser.hasDocument(dm.getId())) {
				mnuDocuments.add(createDocumentMenu(dm));
			}
		}
		if (connectedUser.hasRole("USER_ADMIN")) {
			JMenu mnuAdmin = new JMenu("Administration");
			mnuAdmin.add(item("Profils et droits...", () -> new DlgAdmin(this, connectedUser, envProperties).run()));
			mnuAdmin.add(item("Collectivités...", () -> new DlgSelectCollectivite(this, connectedUser, envProperties).run()));
			JMenuBar bar = getJMenuBar();
			bar.add(mnuAdmin, bar.getComponentIndex(mnuAide));
		}
	}

	/** le menu d'un type de document : ses recherches */
	protected JMenu createDocumentMenu(DocumentModel dm) {
		return SearchWindow.createMenu(this, dm);
	}

	/** vrai si le document est montré dans les menus (condition displayInMenuIf) */
	public boolean isDisplayed(DocumentModel dm) {
		return dm.getDisplayInMenuIf() == null || "true".equals(envProperties.getProperty(dm.getDisplayInMenuIf()))
				|| "true".equals(envProperties.getProperty("obmevo.show.all.documents"));
	}

	private void createContent() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(desktop, BorderLayout.CENTER);
		JPanel status = new JPanel(new BorderLayout());
		status.add(IhmFactory.newInstance().newLabel(" " + connectedUser.getDisplayName(), "bold"), BorderLayout.WEST);
		status.add(new RamViewer(), BorderLayout.EAST);
		getContentPane().add(status, BorderLayout.SOUTH);
		setGlassPane(new fr.quanenix.finances.cp.utils.ui.InterruptibleInfiniteGlassPane());
		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	private JMenuItem item(String text, final Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> {
			try {
				action.run();
			} catch (RuntimeException ex) {
				DisplayExceptionDlg.displayException(this, ex);
			}
		});
		return item;
	}

	/** propose les mises à jour des composants installés, et les installe si l'utilisateur le veut */
	protected void checkUpdates() {
		if (envProperties.getProperty("obmevo.installed.filename") == null || envProperties.getProperty("obmevo.maj.config") == null) {
			return;
		}
		try {
			UpdateUtil uu = new UpdateUtil(envProperties);
			if (!uu.getComponentsToAdd().isEmpty() && new DlgConfirmDownloadUpdate(this, uu).run() == 0) {
				uu.install();
				JOptionPane.showMessageDialog(this, "Les mises à jour sont installées ; elles seront prises en compte au prochain démarrage.",
						"Mises à jour", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			logger.error("mises à jour", ex);
			DisplayExceptionDlg.displayException(this, ex);
		}
	}

	/** les préférences : un onglet par panneau, tous enregistrés ensemble */
	protected void showPreferences() {
		final JDialog dlg = new JDialog(this, "Préférences", true);
		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Abonnements", new PnlProfils(envProperties));
		dlg.getContentPane().add(tabs, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton save = new JButton("Enregistrer");
		save.addActionListener(e -> {
			for (int i = 0; i < tabs.getTabCount(); i++) {
				((ParamSaver) tabs.getComponentAt(i)).saveConfiguration();
			}
			dlg.setVisible(false);
		});
		JButton close = new JButton("Fermer");
		close.addActionListener(e -> dlg.setVisible(false));
		buttons.add(save);
		buttons.add(close);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		dlg.dispose();
	}

	/**
	 * Écrit l'index de l'aide (help/index.html sous obmevo.resources.location, à défaut sous le
	 * répertoire temporaire, à côté des pages d'aide des documents) et l'affiche.
	 */
	protected File writeHelpIndex() throws IOException {
		String base = System.getProperty("obmevo.resources.location");
		File dir = new File(base != null ? new File(base) : FileUtils.getTempDir(), "help");
		dir.mkdirs();
		File index = new File(dir, "index.html");
		Files.write(index.toPath(), GeneratorHelpIndex.generateIndex(docModels, envProperties).getBytes(StandardCharsets.UTF_8));
		return index;
	}

	protected void showHelpIndex() {
		try {
			File index = writeHelpIndex();
			final JEditorPane pane = new JEditorPane();
			pane.setEditable(false);
			pane.setContentType("text/html");
			// le panneau HTML de Swing ne lit pas la déclaration XML : il reçoit la page à partir de <html>
			((HTMLDocument) pane.getDocument()).setBase(index.toURI().toURL());
			pane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
			String html = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
			pane.setText(html.substring(html.indexOf("<html")));
			pane.addHyperlinkListener(e -> {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						pane.setPage(e.getURL());
					} catch (IOException ioEx) {
						JOptionPane.showMessageDialog(this, "Page d'aide introuvable : " + e.getURL(), "Aide", JOptionPane.WARNING_MESSAGE);
					}
				}
			});
			JInternalFrame frame = new JInternalFrame("Aide", true, true, true, true);
			frame.getContentPane().add(new JScrollPane(pane));
			frame.setSize(650, 450);
			desktop.add(frame);
			frame.setVisible(true);
		} catch (IOException ioEx) {
			DisplayExceptionDlg.displayException(this, ioEx);
		}
	}

	/** crée l'outil, lui donne la fenêtre principale puis le lance */
	protected void runTool(Class<?> clazz) {
		try {
			AbstractTool tool = (AbstractTool) clazz.getConstructor().newInstance();
			tool.setParentWindow(this);
			tool.run();
		} catch (ReflectiveOperationException ex) {
			DisplayExceptionDlg.displayException(this, ex);
		}
	}

	/**
	 * Les outils : classes concrètes dérivées de AbstractTool et marquées MenuTitle des jars des
	 * répertoires donnés (séparés par des virgules, ${...} développés) et de leurs sous-répertoires,
	 * par libellé de menu.
	 */
	static Map<String, Class<?>> findTools(String directories, PropertiesExpansion pe) throws IOException {
		Map<String, Class<?>> tools = new TreeMap<String, Class<?>>();
		if (directories == null) {
			return tools;
		}
		List<File> jars = new ArrayList<File>();
		for (String d : directories.split(",")) {
			File[] files = new File(pe.replace(d.trim())).listFiles();
			if (files == null) {
				logger.warn("répertoire d'outils introuvable : " + d);
				continue;
			}
			for (File f : files) {
				File[] sub = f.isDirectory() ? f.listFiles() : new File[] { f };
				for (File jar : sub) {
					if (jar.getName().endsWith(".jar")) {
						jars.add(jar);
					}
				}
			}
		}
		URL[] urls = new URL[jars.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = jars.get(i).toURI().toURL();
		}
		URLClassLoader loader = new URLClassLoader(urls, MainWindow.class.getClassLoader());
		for (File jar : jars) {
			try (JarFile jf = new JarFile(jar)) {
				for (JarEntry entry : Collections.list(jf.entries())) {
					String name = entry.getName();
					if (!name.endsWith(".class") || name.indexOf('$') >= 0 || name.endsWith("module-info.class")) {
						continue;
					}
					try {
						Class<?> clazz = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
						String title = clazz.isAnnotationPresent(MenuTitle.class) ? clazz.getAnnotation(MenuTitle.class).value()
								: clazz.isAnnotationPresent(fr.quanenix.finances.cp.obmevo.tools.MenuTitle.class)
										? clazz.getAnnotation(fr.quanenix.finances.cp.obmevo.tools.MenuTitle.class).value() : null;
						if (title != null && AbstractTool.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
							tools.put(title, clazz);
						}
					} catch (Throwable t) {
						logger.debug(name + " de " + jar + " ignoré : " + t);
					}
				}
			}
		}
		return tools;
	}
}

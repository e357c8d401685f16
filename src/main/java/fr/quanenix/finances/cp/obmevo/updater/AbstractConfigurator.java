package fr.quanenix.finances.cp.obmevo.updater;

/**
 * Configuration à passer après l'installation d'un composant (classe nommée par l'élément
 * &lt;configuration class="..."/&gt; de sa description de mise à jour). Un configurateur peut en
 * désigner un autre, passé après lui (setPreviousConfigurator).
 */
public abstract class AbstractConfigurator implements Runnable {

	private AbstractConfigurator previousConfigurator;

	public abstract void run();

	public void setPreviousConfigurator(AbstractConfigurator previousConfigurator) {
		this.previousConfigurator = previousConfigurator;
	}

	public AbstractConfigurator getPreviousConfigurator() {
		return previousConfigurator;
	}

	/** passe ce configurateur puis ceux qu'il désigne, l'un après l'autre */
	public void runChain() {
		for (AbstractConfigurator c = this; c != null; c = c.getPreviousConfigurator()) {
			c.run();
		}
	}
}

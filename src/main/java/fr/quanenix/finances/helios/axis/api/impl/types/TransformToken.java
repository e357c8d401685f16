/*
 * A leaf transform keyed by a ContextHelper.TOKEN constant, holding no children, unlike
 * TransformMethod.
 */
package fr.quanenix.finances.helios.axis.api.impl.types;

import fr.quanenix.finances.helios.axis.api.impl.ContextHelper;

public class TransformToken extends Transform<ContextHelper.TOKEN> {

	public TransformToken(ContextHelper.TOKEN t) {
		super(t);
	}

	public ContextHelper.TOKEN getToken() {
		return super.getData();
	}
}

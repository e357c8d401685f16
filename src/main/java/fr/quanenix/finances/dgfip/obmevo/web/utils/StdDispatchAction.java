package fr.quanenix.finances.dgfip.obmevo.web.utils;

import org.apache.struts.actions.DispatchAction;

/**
 * Base des actions de l'application : la méthode est choisie par le paramètre nommé dans
 * struts-config (parameter="method"), unspecified quand il est absent. L'utilisateur connecté
 * est vérifié avant toute action par LoginFilter.
 */
public abstract class StdDispatchAction extends DispatchAction {
}

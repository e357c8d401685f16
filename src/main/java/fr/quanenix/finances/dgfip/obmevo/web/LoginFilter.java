package fr.quanenix.finances.dgfip.obmevo.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Les pages de l'application (actions Struts, /erreur.jsp) demandent un utilisateur connecté :
 * sans lui, renvoi à la page de connexion, seule page ouverte à tous. Le service RPC fait sa
 * propre vérification (AbstractObmevoService).
 */
public class LoginFilter implements Filter {

	public static final String LOGIN_PATH = "/login.do";

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		if (LOGIN_PATH.equals(request.getServletPath()) || AttributeHelper.getUser(request.getSession()) != null) {
			chain.doFilter(req, resp);
		} else {
			((HttpServletResponse) resp).sendRedirect(request.getContextPath() + LOGIN_PATH);
		}
	}

	public void destroy() {
	}
}

package fr.quanenix.finances.helios.axis.api.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Atlas form puts every parameter in the query string; Axis form moves CODEAPPL, IDUNIQUE and
 * EXTENSION into path segments.
 */
public class AxisQuery implements Serializable {

	private static final long serialVersionUID = -4269032159143218087L;
	private AtlasAction action = null;// null = default action = accueil.ex
	/**
	 * HashMap, so generated queries do not keep the input parameter order.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String originalAtlasQuery = null;

	// paramètres présents dans toutes les requêtes Atlas
	private static LinkedHashSet<String> FIXED_PARAMS = new LinkedHashSet<String>() {
		{
			// This order fixes the path segments in getAxisQuery and the positional values in
			// fromAxisQuery.
			add(AtlasParameters.CODEAPPL.name());
			add(AtlasParameters.IDUNIQUE.name());
			add(AtlasParameters.EXTENSION.name());
		}
	};
	private static AtlasAction DEFAULT_ACTION = AtlasAction.ACCUEIL;

	private AxisQuery(String atlasQuery, boolean withTransform) {
		if (atlasQuery == null) {
			atlasQuery = "";
		}
		atlasQuery = removeUrlPath(atlasQuery);
		if (withTransform) {
			parseQuery(atlasQuery);
		} else {
			this.originalAtlasQuery = atlasQuery;
		}
	}

	private static Pattern INTERROGATION_MARK_CHAR = Pattern.compile("\\?");
	private static Pattern AMPERSAND_CHAR = Pattern.compile("&");
	private static Pattern EQUAL_CHAR = Pattern.compile("=");

	/**
	 * Parse la partie location de l'URL s'il y en a une, puis les paramètres
	 * (s'il y en a).
	 * 
	 * @param atlasQuery
	 */
	private void parseQuery(String atlasQuery) {
		// Limit 2 leaves any further '?' inside the parameter part.
		String[] parts = INTERROGATION_MARK_CHAR.split(atlasQuery, 2);
		String paramQuery = null;
		if (parts.length == 2) {
			// contient le path (=action) plus les paramètres
			// isole la partie paramètres
			// accepte action par défaut par défaut (accueil.ex)
			if (!parts[0].equals(DEFAULT_ACTION.getUrl())) {
				// Unknown actions throw; accueil.ex leaves action null, so it is never written
				// back.
				action = AtlasAction.getByUrl(parts[0]);
				if (action == null) {
					throw new IllegalArgumentException("Action [" + parts[0]
							+ "] is unknown.");
				}
			}
			paramQuery = parts[1];
		} else {
			// contient uniquement la partie paramètres
			paramQuery = parts[0];
		}

		// parse les paramètres
		parts = AMPERSAND_CHAR.split(paramQuery);
		// A repeated key keeps its last value; an empty query yields one empty key.
		for (String part : parts) {
			// Limit 2 keeps '=' inside values, e.g. A=b=c gives A to "b=c"; a part without '='
			// gets "".
			String[] param = EQUAL_CHAR.split(part, 2);
			params.put(param[0], param.length == 2 ? param[1] : "");
		}
	}

	private AxisQuery checkQueryValid() {
		// vérifie que les paramètres requis sont bien présents
		for (String requiredParam : FIXED_PARAMS) {
			// Only presence is checked, so EXTENSION= with an empty value passes.
			if (!params.containsKey(requiredParam)) {
				throw new IllegalArgumentException(
						"Un paramètre obligatoire est manquant dans la requête ["
								+ getAxisQuery() + "]");
			}
		}
		return this;
	}

	/**
	 * Enlève le path de l'URL uniquement si la partie avant le "?" ne contient
	 * pas de "=".
	 * 
	 * @param url
	 * @return
	 */
	private static String removeUrlPath(String url) {
		String[] part = url.split("\\?", 2);
		// An '=' before '?' means that part holds parameters, whose values may contain '/', so it
		// is kept whole.
		if (part[0].indexOf("=") == -1) {
			int pos = part[0].lastIndexOf("/");
			if (pos != -1) {
				part[0] = part[0].substring(pos + 1);
			}
		}
		if (part.length == 2) {
			return part[0] + "?" + part[1];
		} else {
			return part[0];
		}
	}

	public String getAtlasQuery() {
		StringBuilder sb = new StringBuilder();
		if (action != null) {
			sb.append(action.getUrl());
			sb.append("?");
		}
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append("&");
		}
		// Drops the trailing '&', or the '?' when there are no parameters; throws when both action
		// and parameters are empty.
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Retourne la requête sous la forme
	 * 
	 * <pre>
	 * [param FIXED_PARAM...] (dans l'ordre)?[action]?[PARAM=param...]
	 * </pre>
	 * 
	 * @return
	 */
	private String getAxisQuery() {
		StringBuilder sb = new StringBuilder();
		// 1) paramètres fixes
		for (String fixedParam : FIXED_PARAMS) {
			// A missing fixed value is written as "null".
			sb.append("/");
			sb.append(params.get(fixedParam));
		}
		sb.append("?");
		// 2) action
		if (action != null) {
			sb.append(action.getUrl());
			sb.append("?");
		}
		// 3) les autres paramètres
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (FIXED_PARAMS.contains(e.getKey())) {
				continue;
			}
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
			sb.append("&");
		}
		// Always removes the last '&' or the '?', e.g. /1/ID/pdf?ENV=PJH.
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Ajoute un paramètre.
	 * 
	 * @param param
	 * @param value
	 *            si null le paramètre sera enlevé de la requête (s'il existe)
	 */
	public void setParam(Enum<?> param, String value) {
		if (value == null) {
			params.remove(param.name());
		} else {
			params.put(param.name(), value);
		}
	}

	public String getParam(Enum<?> param) {
		return params.get(param.name());
	}

	public void setParam(String param, String value) {
		// Unlike the enum overload, a null value keeps the key with a null value.
		params.put(param, value);
	}

	public String getParam(String param) {
		return params.get(param);
	}

	private StringBuilder toQuery(boolean https, String host, String path) {
		StringBuilder sb = new StringBuilder();
		sb.append("http");
		if (https) {
			sb.append("s");
		}
		sb.append("://");
		sb.append(host);
		sb.append(path);
		return sb;
	}

	public String toAtlasQuery(boolean https, String atlasHost, String path) {
		StringBuilder sb = toQuery(https, atlasHost, path);
		sb.append(getAtlasQuery());

		return sb.toString();
	}

	public String toAxisQuery(boolean https, String axisHost, String path) {
		StringBuilder sb = toQuery(https, axisHost, path);
		// An untransformed query is appended unchanged, without moving the fixed parameters.
		if (originalAtlasQuery != null) {
			sb.append(originalAtlasQuery);
		} else {
			sb.append(getAxisQuery());
		}

		return sb.toString();
	}

	public static AxisQuery fromAtlasQuery(String atlasQuery) {
		// Null input returns null, not an empty query.
		return atlasQuery == null ? null : new AxisQuery(atlasQuery, true)
				.checkQueryValid();
	}

	public static AxisQuery fromAtlasQueryWithoutTransform(String atlasQuery) {
		return new AxisQuery(atlasQuery, false);
	}

	public String getFullAtlasQuery() {
		String query = getAtlasQuery();
		int pos = query.indexOf("?");
		// Without an action the default is prefixed, e.g. A=1 becomes accueil.ex?A=1.
		if (pos > 0) {
			// => contient [action.ex]?params
			return query;
		} else {
			// => contient uniquement params
			return DEFAULT_ACTION.getUrl() + "?" + query;
		}
	}

	/**
	 * Construit depuis une query Axis
	 * 
	 * <pre>
	 * (CODEAPPL/IDUNIQUE/EXTENSION SEPARE PAR "/")?[action]?[PARAM=param...]
	 * </pre>
	 * 
	 * @param axisQuery
	 * @return
	 */
	public static AxisQuery fromAxisQuery(String axisQuery) {
		// Expects fixed values joined by '/' with no leading '/', then '?', e.g. 1/ID/pdf?ENV=PJH.
		String[] parts = axisQuery.split("\\?", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalide Axis Query ["
					+ axisQuery + "]");
		}
		String[] fixedParams = parts[0].split("/");
		return fromAxisQuery(parts[1], fixedParams);
	}

	/**
	 * Construit depuis une Query Axis et un array des valeurs des FIXED_PARAM.
	 * 
	 * @param axisQuery
	 * @param params
	 * @return
	 */
	public static AxisQuery fromAxisQuery(String axisQuery, String... params) {
		// Parsed first, so the positional fixed values replace same-named keys from the query.
		AxisQuery q = new AxisQuery(axisQuery, true);
		// ajoute les fixes params
		if (FIXED_PARAMS.size() != params.length) {
			throw new IllegalArgumentException("Expected "
					+ FIXED_PARAMS.size() + " fixed parameters and not "
					+ params.length);
		}
		int i = 0;
		for (String param : FIXED_PARAMS) {
			// params[0] is CODEAPPL, params[1] IDUNIQUE, params[2] EXTENSION.
			q.setParam(param, params[i++]);
		}
		return q.checkQueryValid();
	}

	public static void main(String[] args) {
		String atlasQuery = "CODEAPPL=1&IDUNIQUE=12345678900012_2012DEC00000001&EXTENSION=pdf"
				+ "&ENV=PJH&IDPOST=104009&CLE=CLE_DE_TEST"
				+ "&IDUSER=utilisateur-test&PRESENTATION=A";

		// The full URL, the action form and the bare parameters all give the same Axis URL.
		String[] atlasUrls = new String[] {
				"http://atlas.example/machin/accueil.ex?" + atlasQuery,
				"accueil.ex?" + atlasQuery, atlasQuery };

		for (String atlasUrl : atlasUrls) {
			System.out.println(AxisQuery.fromAtlasQuery(atlasUrl)
					.toAxisQuery(false, "axis.example", "/rest/context"));
		}

	}

}

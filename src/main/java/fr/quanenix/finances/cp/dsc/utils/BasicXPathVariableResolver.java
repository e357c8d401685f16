/*
 * Keeps XPath variable values in a map keyed by qualified name: putVariable fills it before
 * evaluation and resolveVariable reads it back, returning null for unknown names; putting a name
 * again replaces its value.
 */
package fr.quanenix.finances.cp.dsc.utils;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

public class BasicXPathVariableResolver implements XPathVariableResolver {
    
    private HashMap<QName, Object> variables = new HashMap<QName, Object>();
    
    public BasicXPathVariableResolver() {
        
    }

    @Override
    public Object resolveVariable(QName variableName) {
        return variables.get(variableName);
    }
    
    public void putVariable(QName variableName, Object value) {
        variables.put(variableName, value);
    }

}

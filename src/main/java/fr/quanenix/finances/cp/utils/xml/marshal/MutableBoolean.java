/*
 * A boolean holder whose value can be changed in place. XmlOutputter keeps instances on a stack
 * and flips the flag of an element that is already open. Constructors accept a primitive, a
 * Boolean or a string. equals compares against both Boolean and MutableBoolean.
 */
package fr.quanenix.finances.cp.utils.xml.marshal;

import java.io.Serializable;

public class MutableBoolean
	implements Serializable
{

	private static final long serialVersionUID = 3904682695270414643L;

	public MutableBoolean ()
	{
		super ();
	}

	public MutableBoolean (Boolean value)
	{
		super ();
		this.value = value.booleanValue ();
	}

	public MutableBoolean (String value)
	{
		super ();
		if (value != null)
		{
			// Null leaves the value false; any case of "true" gives true, and every other string
			// gives false.
			this.value = value.equalsIgnoreCase ("true");
		}
	}

	public MutableBoolean (boolean value)
	{
		super ();
		this.value = value;
	}

	public boolean booleanValue ()
	{
		return this.value;
	}

	@Override
	public boolean equals (Object o)
	{

		if (o == null)
		{
			return false;
		}
		if (o instanceof Boolean)
		{
			return ((Boolean) o).booleanValue () == this.value;
		}
		if (o instanceof MutableBoolean)
		{
			return ((MutableBoolean) o).booleanValue () == this.value;
		}
		return false;
	}

	public boolean getBoolean (String name)
	{

		// This reads a system property and does not use or change this instance's value.
		String propVal = System.getProperty (name);

		if (propVal == null)
		{
			return false;
		}

		return propVal.equalsIgnoreCase ("true");
	}

	@Override
	public int hashCode ()
	{
		// These are the same constants Boolean.hashCode uses for true and false.
		return (this.value ? 1231 : 1237);
	}

	public void setValue (boolean newValue)
	{
		this.value = newValue;
	}

	@Override
	public String toString ()
	{
		return (this.value ? "true" : "false");
	}

	public static MutableBoolean valueOf (String s)
	{
		return new MutableBoolean (s);
	}

	private boolean value = false;
}

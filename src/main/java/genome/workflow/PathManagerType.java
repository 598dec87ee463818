package genome.workflow;

import lmu.utils.EnumGetter;

/** possible types */
public enum PathManagerType
	{
	/** simple directory based pathmanager */
	DIRBASED;
	
	/** ctor */
	PathManagerType()
		{
		// each constant registers under its own name, so get() can find it by that name.
		EnumGetter.add(""+this,this);
		}
	
	/** get instance from name */
	public static PathManagerType get(String n)
		{return (PathManagerType)EnumGetter.get(n,true);}
	}

package mapping;

import java.util.Collection;
import java.util.Vector;

/** the attributes of a mapped entity: basic info and external links */
public class EntityInfo
{
	public static class BasicInfo
	{
		String description;

		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * Each entity has its own BasicInfo, set only by the constructor.
	 */
	BasicInfo basic = new BasicInfo();
	Vector<ExternalDbLink> links = new Vector<ExternalDbLink>();

	public EntityInfo(String description)
	{
		basic.description = description;
	}

	public BasicInfo getBasicInfo()
	{
		return basic;
	}

	public Collection<ExternalDbLink> getExternalLinks()
	{
		// Returns the live vector, not a copy; Mapping.loadAttribs adds to it directly.
		return links;
	}
}

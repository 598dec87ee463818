package mapping;

/** a link of an entity to an external database */
public class ExternalDbLink
{
	public String dbname;
	public String URL;

	/**
	 * Neither value is checked, so either may be null.
	 */
	public ExternalDbLink(String dbname, String URL)
	{
		this.dbname = dbname;
		this.URL = URL;
	}
}

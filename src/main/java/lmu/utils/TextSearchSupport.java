/*
 * Finds objects whose text contains a search string, in one of two modes. If SQL queries were
 * registered through addSQLSearch (which needs the connection from the three-argument
 * constructor), search runs only those queries and merges their rows. Otherwise it scans texts
 * gathered in memory. Every addTexts overload ends in the TextGetter version, which appends each
 * object and its text at the same index of two parallel vectors. search then tests each text with
 * a regex and returns the objects at the matching indexes.
 */
package lmu.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextSearchSupport<A>
{
	DbConnection connection;
	ResultSetConverter rsc;
	public interface TextGetter<A>
	{
		public String get(A a);
	}
	
	/**
	 * Wraps one parameterised query and its row converter; the statement is prepared once here and
	 * then reused for every search.
	 */
	class Query2Converter
	{
		String query;
		PreparedStatement ps;
		ResultSetConverter<A> conv;
		
		Query2Converter(String query, ResultSetConverter<A> rsc)
		{
			ps = connection.prepareStatement(query);
			this.query = query;
			this.conv = rsc;
		}
		
		Collection<A> search(String text)
		{
			try
			{
				// The held statement is passed to connection.getStatement and replaced by whatever
				// it returns before the parameter is bound.
				ps = connection.getStatement(ps);
				// The text is wrapped in % on both sides and bound to the first parameter, so
				// "abc" is bound as "%abc%"; the query must contain at least one parameter.
				ps.setString(1, "%"+text+"%");
				return SQLUtils.map(ps.executeQuery(),(rs)->conv.convert(rs));
			}
			catch(SQLException se)
			{
				throw new FRuntimeException("sql error: %s looking for entities with text search (%s) from query: %s",se,se.getMessage(),text,query);
			}
		}
	};
	
	public interface ResultSetConverter<A>
	{
		public A convert(ResultSet rs) throws SQLException;
	}
	
	
	
	
	/**
	 * objects and terms are parallel: terms.get(i) is the text extracted from objects.get(i).
	 */
	Vector<A> objects = new Vector<A>();
	Vector<String> terms = new Vector<String>();
	LinkedList<Query2Converter> queries = new LinkedList<Query2Converter>();
	
	public TextSearchSupport(){}
	
	public TextSearchSupport(DbConnection connection, String query, ResultSetConverter<A> rsc)
	{
		this.connection = connection;
		this.rsc = rsc;
		addSQLSearch(query,rsc);
	}
	
	public void addSQLSearch(String query,ResultSetConverter<A> rsc)
	{
		if(connection == null)
			throw new RuntimeException("can only use in db based variant (set connection)");
		queries.add(new Query2Converter(query,rsc));
	}
	
	/**
	 * Results go into a HashSet, so an object returned by several queries, or added twice in
	 * memory, appears once by its equals/hashCode.
	 */
	public HashSet<A> search(String searchtext, boolean is_regex)
	{
		if(queries.size() > 0)
		{
			HashSet<A> h = new HashSet<A>();
			ObjectGetter.apply(queries, (q)->{ h.addAll(q.search(searchtext)); });
			return h;
		}
		
		// Plain text is quoted, so "a.b" matches only a literal dot; with is_regex the caller's
		// pattern is compiled as given.
		String ptext = is_regex ? searchtext : Pattern.quote(searchtext);
		Pattern p = Pattern.compile(ptext);
		Long start = (new Date()).getTime();
		HashSet<A> rv = new HashSet<A>();
		for(int i=0,n=terms.size();i<n;i++)
		{
			
			// find() rather than matches(), so the pattern may hit anywhere inside the text.
			if(p.matcher(terms.get(i)).find())
				rv.add(objects.get(i));
		}
		return rv;
	}
	
	public void addTexts(Collection<A> data, String expression)
	{
		addTexts(data.iterator(),new ReflectedObject(expression));
	}
	
	public void addTexts(Iterator<A> data, String expression)
	{
		addTexts(data,new ReflectedObject(expression));
	}

	public void addTexts(Collection<A> data, ReflectedObject text_getter)
	{
		addTexts(data.iterator(),text_getter);
	}
	
	public void addTexts(Iterator<A> data, ReflectedObject text_getter)
	{
		// The reflected value is cast to String, so a getter yielding any other type throws
		// ClassCastException here.
		addTexts(data,(x)->((String)text_getter.get(x)));
	}
	
	public void addTexts(Iterator<A> data, TextGetter<A> tg)
	{
		while(data.hasNext())
		{
			A o = data.next();
			objects.add(o);
			terms.add(tg.get(o));
		}
	}
	
	/**
	 * Only the in-memory lists are emptied; registered SQL queries stay and keep taking precedence
	 * in search.
	 */
	public void clear()
	{
		terms.clear();
		objects.clear();
	}
}

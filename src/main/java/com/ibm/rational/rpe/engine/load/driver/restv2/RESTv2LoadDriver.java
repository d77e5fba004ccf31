/*
 * Loads report data from an OSLC 2.0 REST provider by turning the registered execution tokens into
 * one query URL, fetching the response into a local file, and handing that file to an
 * XMLGenericLoadDriver that does all the reading. initDriver reads the connection settings and
 * which OSLC query parameters the provider supports. prepareDriver walks each token's schema path,
 * reads the REST annotations of the schema elements, and builds a tree of query parts held in
 * topParts and indexed by path in xpathQueryPartMap. That tree renders oslc.select,
 * oslc.properties and oslc.orderBy, and the native filter of the shortest-path token becomes
 * oslc.where. reset rebuilds the URL from the same tree and fetches again, while a data source URI
 * that already names an existing local file is read directly with no query. initDriver, register
 * and prepareDriver must run in that order before any delegating call, because the inner driver is
 * created in prepareDriver.
 */
package com.ibm.rational.rpe.engine.load.driver.restv2;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.ConnectionArguments;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.DatasourceUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.load.LoadException;
import com.ibm.rational.rpe.engine.load.LoadSession;
import com.ibm.rational.rpe.engine.load.driver.FilterEvaluator;
import com.ibm.rational.rpe.engine.load.driver.ILoadDriver;
import com.ibm.rational.rpe.engine.load.driver.xml.XMLGenericLoadDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every data call is delegated to an inner XML driver; the fields below are filled by initDriver,
 * register and prepareDriver.
 */
public class RESTv2LoadDriver implements ILoadDriver
{
	/** The name used by the oslc protocol to pass information about the version of OSLC
	 *  that is supported.  Currently version 2.0 is the only version supported. */
	private static final String OSLC_CORE_VERSION = "OSLC-Core-Version";
	
	/** A query parameter that can be used to request one or more properties of the resources
	 *  from the responses of the OSLC protocol. */
	private static final String OSLC_QUERY_PROPERTIES = "oslc.properties=";
	
	/** A query parameter that can be used to request one or more properties of the resources
	 *  from the responses of the OSLC protocol. */
	private static final String OSLC_QUERY_SELECT = "oslc.select=";
	
	/** A query parameter that can be used to filter the resources
	 *  returned by the OSLC protocol. */
	private static final String OSLC_QUERY_WHERE = "oslc.where=";
	
	/** A query parameter that can be used to sort the resources
	 *  returned by the OSLC protocol. */
	private static final String OSLC_QUERY_ORDERBY = "oslc.orderBy=";
	
	/** A query parameter that can be used to limit the size results returned from the provider. */
	private static final String OSLC_QUERY_PAGE_SIZE = "oslc.pageSize=";

	/** Used to separate the parameters in the URL for the REST service. */
	private static final String FIELDS_SEPARATOR = "&";

	/** Used to specify the point at which the query begins for the REST service. */
	private static final String FIELDS_QUESTIONMARK = "?";
	
	/**
	 * Local names of the appinfo child elements that parseAnnotation recognises; prefixBase is
	 * matched but its value is not used.
	 */
	private static final String PREFIX = "prefix";
	private static final String PREFIX_BASE = "prefixBase";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String VALUE_TYPE = "valueType";
	private static final String IS_PROPERTY = "isProperty";
	private static final String IS_REFERENCE = "isReference";
	private static final String IS_MEMBER = "isMember";
	/**
	 * Separators of the OSLC nested property syntax, used in strings such as p:a{q:b,*}.
	 */
	private static final String OSLC_SEPARATOR_COLON = ":";
	private static final String OSLC_SEPARATOR_STAR = "*";
	private static final String OSLC_SEPARATOR_COMMA = ",";
	private static final String OSLC_SEPARATOR_BRACE_LEFT = "{";
	private static final String OSLC_SEPARATOR_BRACE_RIGHT = "}";
	
	/**
	 * Read by hasNext before it delegates; while this is false, hasNext calls startDriver, which
	 * does nothing.
	 */
	private boolean isConfigured = false;

	protected DataSource dataSource = null;

	protected LoadSession loadSession = null;
	
	/**
	 * Created in prepareDriver and initialised with the fetched file, so cleanUp, getData and the
	 * other delegating calls need prepareDriver to have run first.
	 */
	private XMLGenericLoadDriver xmlDriver = null;
	
	/**
	 * The URI as given to initDriver. It is kept because prepareDriver and reset overwrite the
	 * data source URI with a local file path, and reset must rebuild the query from this original.
	 */
	private String baseDSURI = null;
	
	/**
	 * Local path of the data to read: the data source's own file, the cached provider response, or
	 * a mockup file chosen by handleError.
	 */
	private String xmlPath = null;
	
	/**
	 * Provider capability flags read from data source properties; each is false when its property
	 * is missing or not "true". The properties and select flags choose between the complex
	 * prefix:name rendering and the simple * wildcard rendering. The where and orderBy flags
	 * decide whether those clauses are built at all.
	 */
	private boolean oslcPropertiesSupported = false;
	
	private boolean oslcSelectSupported = false;
	
	private boolean oslcWhereSupported = false;
	
	private boolean oslcOrderBySupported = false;
	
	/**
	 * Raw text of the page size property. pageSize holds its integer value, or 0 when the text is
	 * absent or not a number, and only a positive value adds oslc.pageSize to the URL.
	 */
	private String oslcPageSize = null;
	
	private int pageSize = 0;
	
	/**
	 * Roots of the query part tree. Each root's subtree holds the parts whose paths extend its
	 * own, and rendering starts from these roots in list order.
	 */
	private List<OSLCQueryPart> topParts = new ArrayList<OSLCQueryPart>();
	
	private Credential credential = null;
	
	private XSDSchemaAccessImpl schemaAccess = null;
	
	private ConnectionArguments connectionArguments = null;
	 
	/**
	 * Tokens passed to register. prepareDriver hands each one to the inner driver and walks them
	 * in HashSet order.
	 */
	protected Set<ExecutionToken> registeredTokens = new HashSet<ExecutionToken>();
	
	private Map<String,ExecutionToken> idEtMap = new HashMap<String,ExecutionToken>();
	
	/**
	 * Maps a token id to a list holding that id and the ids of all its descendants, filled by
	 * preProcessExecutionTokens. clone uses the list to keep only the parts tied to a recursive
	 * token's subtree.
	 */
	private Map<String,List<String>> etDescendantsMap = new HashMap<String,List<String>>();
	
	/**
	 * Maps a path such as /a/b to the part created for it, so tokens that share a path prefix
	 * reuse the same part and sort processing can find parts by path.
	 */
	private Map<String, OSLCQueryPart> xpathQueryPartMap = new HashMap<String, OSLCQueryPart>();
	
	
	/**
	 * The REST v2 information read from the annotation of a schema element.
	 */
	private class RESTv2Annotation
	{
		/**
		 * Filled by parseAnnotation from appinfo children; an element that is absent leaves its
		 * field null or false.
		 */
		private String prefix = null;

		private String propertyName = null;

		private String valueType = null;
		
		private boolean isProperty = false;
		
		private boolean isReference = false;
		
		private boolean isMember = false;
		
		
		/**
		 * @return the prefix
		 */
		public String getPrefix()
		{
			return prefix;
		}

		/**
		 * @param prefix the prefix to set
		 */
		public void setPrefix(String prefix)
		{
			this.prefix = prefix;
		}

		/**
		 * @return the propertyName
		 */
		public String getPropertyName()
		{
			return propertyName;
		}

		/**
		 * @param propertyName the propertyName to set
		 */
		public void setPropertyName(String propertyName)
		{
			this.propertyName = propertyName;
		}

		public void setValueType(String valueType)
		{
			this.valueType = valueType;
		}
		
		public boolean isProperty()
		{
			return this.isProperty;
		}
		
		public void setProperty(boolean isProperty)
		{
			this.isProperty = isProperty;
		}
		
		public boolean isReference()
		{
			return this.isReference;
		}
		
		public void setReference(boolean isReference)
		{
			this.isReference = isReference;
		}
		
		public boolean isMember()
		{
			return this.isMember;
		}
		
		public void setMember(boolean isMemeber)
		{
			this.isMember = isMemeber;
		}
		
		/**
		 * Takes the tail of valueType from its last '#', or failing that from its last '/',
		 * keeping the separator, and tests that tail for "Resource". For example, "x#Resource" and
		 * "x/LocalResource" give true, while a value with neither separator, or a null value,
		 * gives false.
		 */
		public boolean isResourceTypeProperty()
		{
			boolean result = false;
			if(valueType != null)
			{
				String type= null;
				int i = valueType.lastIndexOf('#');
				if(i != -1)
				{
					type=valueType.substring(i, valueType.length());
				}
				else
				{
					i = valueType.lastIndexOf('/');
					if(i != -1)
					{
						type=valueType.substring(i, valueType.length());
					}
				}
				if(type != null)
				{
					result = type.indexOf("Resource") != -1;
				}
			}
			return result;
		}	
	}
	/**
	 * A path step whose schema element is not an OSLC property or has no declaration. It adds no
	 * text of its own and only passes on what its children render, so it groups the parts that sit
	 * under a shared path.
	 */
	private class NonPropertyQueryPart implements OSLCQueryPart
	{
		private String xpath = null;
		
		/**
		 * Children are held in a HashSet, so rendered siblings come out in hash order, not in the
		 * order they were added.
		 */
		private Set<OSLCQueryPart> children = new HashSet<OSLCQueryPart>();
		
		/**
		 * Ids of the tokens whose paths pass through this part; clone keeps the part only when one
		 * of these ids is in the list it is given.
		 */
		private List<String> relatedExecutionTokensID = new ArrayList<String>();
		
		public NonPropertyQueryPart(String xpath)
		{
			this.xpath = xpath;
		}
		
		
		public void add(OSLCQueryPart queryPart)
		{
			children.add(queryPart);
		}
		
		/**
		 * Sort expressions are attached only to composite parts, so this kind of part discards
		 * them.
		 */
		public void addOrderByExpression(String expression)
		{
			//do nothing
		}
		
		public void addRelatedEtID(String etID)
		{
			this.relatedExecutionTokensID.add(etID);
		}
		
		public String getXPath()
		{
			return this.xpath;
		}
		
		public void setXPath(String xPath)
		{
			this.xpath = xPath;
		}
		
		public String getPrefix()
		{
			return null;
		}
		
		public String getPropertyName()
		{
			return null;
		}
		
		public Set<OSLCQueryPart> getChildren()
		{
			return this.children;
		}
		
		public String toPropertiesString(boolean isNestedProperty, boolean supportProperties)
		{
			return toQueryString(false, isNestedProperty, supportProperties);
		}
		
		/**
		 * In complex mode the children's strings are deduplicated and the non-empty ones joined
		 * with commas, so "p:a", "p:a" and "" give "p:a". In simple mode only the longest child
		 * string is kept, so "*" and "*{*}" give "*{*}". This part's own path never appears in the
		 * output.
		 */
		private String toQueryString(boolean isSelect, boolean isNestedProperty, boolean complex)
		{
			String childString = "";
			boolean isFirst = true;
			
			/**
			 * for complex, set is used for remove the duplicated str
			 * for simple, use maxLengthChildQuery as the simple query 
			 */
			Set<String> childQueries = new HashSet<String>();
			String maxLengthChildQuery = "";
			for(OSLCQueryPart part : children)
			{
				String childQuery = "";
				if(isSelect)
				{
					childQuery = part.toSelectString(isNestedProperty, complex);
				}
				else
				{
					childQuery = part.toPropertiesString(isNestedProperty, complex);
				}
				
				if(!complex)
				{
					if(childQuery.length() > maxLengthChildQuery.length())
					{
						maxLengthChildQuery = childQuery;
					}
				}
				else
				{
					childQueries.add(childQuery);
				}
			}
			
			if(complex)
			{
				for(String temp : childQueries)
				{
					if(temp.length() > 0)
					{
						if(isFirst)
						{
							isFirst = false;
							childString += temp;
						}
						else
						{
							childString += "," + temp;
						}
					}
				}
			}
			else
			{
				childString = maxLengthChildQuery;
			}
			
			return childString;
		}
		
		public String toSelectString(boolean isNestedProperty, boolean supportSelect)
		{
			return toQueryString(true, isNestedProperty, supportSelect);
		}

		/**
		 * Joins the non-empty sort strings of the children with commas; this part adds nothing of
		 * its own.
		 */
		public String toOrderByString()
		{
			String orderByStr = "";
			boolean isFirst = true;
			for(OSLCQueryPart queryPart : children)
			{
				String childString = queryPart.toOrderByString();
				if(childString.length() > 0)
				{
					if(isFirst)
					{
						orderByStr += childString;
						isFirst = false;
					}
					else
					{
						orderByStr += "," + childString;
					}
				}
			}
			
			return orderByStr;
		}
		
		/**
		 * Returns the deepest part in this subtree whose path is the given path or a '/'-separated
		 * ancestor of it, or null when this part's path does not qualify. For example, a part at
		 * /a/b with a child at /a/b/c returns the child for /a/b/c/d, returns itself for /a/b, and
		 * returns null for /a/bc.
		 */
		public OSLCQueryPart findClosestParentPart(String path)
		{
			if(!path.startsWith(this.xpath))
			{
				return null;
			}
			else if(path.length() <= this.xpath.length() || path.charAt(this.xpath.length()) != '/')
			{
				if(path.length() != this.xpath.length())
				{
					return null;
				}
			}

			// The search goes depth first, and the first child that claims the path supplies the
			// result; otherwise this part is returned.
			for(OSLCQueryPart queryPart : children)
			{
				OSLCQueryPart result = queryPart.findClosestParentPart(path);
				if(result != null)
				{
					return result;
				}
			}

			return this;
		}

		public void setMember(boolean isMember) 
		{
			//do nothing
		}

		/**
		 * Equality depends on the path alone. addQueryPart relies on it to drop a part whose path
		 * is already in the tree.
		 */
		public boolean equals(Object obj)
		{
			if (!(obj instanceof NonPropertyQueryPart)) 
			{
				return false;
			}
		    NonPropertyQueryPart part2 = (NonPropertyQueryPart) obj;
		    if (xpath.equals(part2.getXPath()))
		    {
		      return true;
		    }
		    else
		    {
		      return false;
		    }
		}
		
		/**
		 * Returns a copy when any given id is among this part's related ids and at least one child
		 * also survives cloning; otherwise it returns null. The copy keeps all of this part's
		 * related ids, not only the ones that matched.
		 */
		public OSLCQueryPart clone(List<String> relatedEtIDs) 
		{
			boolean canBeClone = false;
			for(String id : relatedEtIDs)
			{
				canBeClone = relatedExecutionTokensID.contains(id);
				if(canBeClone)
				{
					break;
				}
			}
			if(canBeClone)
			{
				Set<OSLCQueryPart> newChildren = new HashSet<OSLCQueryPart>();
				for(OSLCQueryPart child : children)
				{
					OSLCQueryPart temp = child.clone(relatedEtIDs);
					if(temp != null)
					{
					  newChildren.add(temp);
					}
				}
				
				// A part with no surviving children is dropped, so a non-property part that has no
				// children never clones.
				if(newChildren.size() > 0)
				{
					NonPropertyQueryPart cloned = new NonPropertyQueryPart(xpath);
					cloned.children.addAll(newChildren);
					cloned.relatedExecutionTokensID.addAll(relatedExecutionTokensID);
					return cloned;
				}
			}
			
			return null;
		}
	}

	/**
	 * An OSLC property whose value is an inline resource. It renders as prefix:name{children} and
	 * can carry sort expressions; when it is a member property it renders as its children's text
	 * only.
	 */
	private class CompositeQueryPart implements OSLCQueryPart
	{
		private String xpath = null;
		
		private String prefix = null;
		
		private String propertyName = null;
		
		private boolean isMember = false;
		
		/**
		 * Set to true the first time the part renders as a root and never reset. Later simple-mode
		 * rendering of a part with no child text then gives "*{*}" or "*", or nothing, instead of
		 * a bare "*".
		 */
		boolean isFirstLevelProperty = false;
		
		private Set<OSLCQueryPart> children = new HashSet<OSLCQueryPart>();
		
		/**
		 * Native sort expressions added by processExecutionTokenNativeSort, kept in the order they
		 * were added.
		 */
		private List<String> expressions = new ArrayList<String>();

		private List<String> relatedExecutionTokensID = new ArrayList<String>();
		
		public CompositeQueryPart(String xpath, String prefix, String propertyName)
		{
			this.xpath = xpath;
			this.prefix = prefix;
			this.propertyName = propertyName;
		}
		
		public String getXPath()
		{
			return this.xpath;
		}
		
		public void setXPath(String xPath)
		{
			this.xpath = xPath;
		}
		
		public String getPrefix()
		{
			return this.prefix;
		}
		
		public String getPropertyName()
		{
			return this.propertyName;
		}
		
		public Set<OSLCQueryPart> getChildren()
		{
			return this.children;
		}
		
		public void setMember(boolean isMember) 
		{
			this.isMember = isMember;
		}
		
		public void addRelatedEtID(String etID)
		{
			this.relatedExecutionTokensID.add(etID);
		}
		
		/**
		 * As a root, a member property puts nothing into oslc.properties, because its children go
		 * into oslc.select instead. Below the root, isNestedProperty is already true and the part
		 * renders normally.
		 */
		public String toPropertiesString(boolean isNestedProperty, boolean supportProperties)
		{
			if(!isNestedProperty)
			{
				isFirstLevelProperty = true;
				isNestedProperty = true;
				if(isMember)
				{
					return "";
				}
				else
				{
					return toQueryString(false, isNestedProperty, supportProperties);
				}
			}
			
			return toQueryString(false, isNestedProperty, supportProperties);
		}
		
		/**
		 * Worked cases for prefix p and name a. In complex mode with child text q:b, a non-member
		 * gives "p:a{q:b}" and a member gives "q:b"; with no child text a non-member gives "p:a"
		 * and a member gives "". In simple mode a child text of "*" gives "*{*}".
		 */
		private String toQueryString(boolean isSelect, boolean isNestedProperty, boolean complex)
		{
			String result = "";
			String childString = "";
			boolean isFirst = true;
			
			/**
			 * for complex, set is used for remove the duplicated str
			 * for simple, use maxLengthChildQuery as the simple query 
			 */
			Set<String> childQueries = new HashSet<String>();
			String maxLengthChildQuery = "";
			for(OSLCQueryPart part : children)
			{
				String childQuery = "";
				if(isSelect)
				{
					childQuery = part.toSelectString(isNestedProperty, complex);
				}
				else
				{
					childQuery = part.toPropertiesString(isNestedProperty, complex);
				}
				if(!complex)
				{
					if(childQuery.length() > maxLengthChildQuery.length())
					{
						maxLengthChildQuery = childQuery;
					}
				}
				else
				{
					childQueries.add(childQuery);
				}
			}
			
			if(complex)
			{
				for(String temp : childQueries)
				{
					if(temp.length() > 0)
					{
						if(isFirst)
						{
							isFirst = false;
							childString += temp;
						}
						else
						{
							childString += "," + temp;
						}
					}
				}
			}
			else
			{
				childString = maxLengthChildQuery;
			}
								
			if(childString.length() > 0)
			{
				if(complex)
				{
					if(isMember)
					{
						result = childString;
					}
					else
					{
						result = prefix + OSLC_SEPARATOR_COLON + propertyName + OSLC_SEPARATOR_BRACE_LEFT + childString + OSLC_SEPARATOR_BRACE_RIGHT;
					}
				}
				else
				{
					result = OSLC_SEPARATOR_STAR + OSLC_SEPARATOR_BRACE_LEFT + childString + OSLC_SEPARATOR_BRACE_RIGHT;
				}
			}
			else
			{
				if(complex)
				{
					if(!isMember)
					{
						result = prefix + OSLC_SEPARATOR_COLON + propertyName;
					}
				}
				else
				{
					// With no child text in simple mode, only a root distinguishes its cases: a
					// member gives "*", a non-member with children gives "*{*}", and a non-member
					// with no children gives "". A nested part always gives "*".
					if(isFirstLevelProperty)
					{
						if(isMember)
						{
							result = OSLC_SEPARATOR_STAR;
						}
						else if(children.size() > 0)
						{
							result = OSLC_SEPARATOR_STAR + OSLC_SEPARATOR_BRACE_LEFT + OSLC_SEPARATOR_STAR + OSLC_SEPARATOR_BRACE_RIGHT;
						}
					}
					else
					{
						result = OSLC_SEPARATOR_STAR;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * The mirror of toPropertiesString: as a root, only a member part produces text. That text
		 * comes from the children's properties strings, so a member with a property child q:b in
		 * complex mode gives "q:b".
		 */
		public String toSelectString(boolean isNestedProperty, boolean supportSelect)
		{
			if(!isNestedProperty)
			{
				isFirstLevelProperty = true;
				isNestedProperty = true;
				if(isMember)
				{
					return toQueryString(false, isNestedProperty, supportSelect);
				}
				else
				{
					return "";
				}
			}
			return toQueryString(false, isNestedProperty, supportSelect);
		}

		/**
		 * The part's own expressions come first and the children's sort strings follow, all joined
		 * by commas. A non-member wraps them in its own name, so expression "+q:b" on p:a gives
		 * "p:a{+q:b}", while a member passes "+q:b" up unwrapped. With no expressions anywhere the
		 * result is "".
		 */
		public String toOrderByString()
		{
			String orderByStr = "";
			boolean isFirst = true;
			String solidExpString = "";
			for(String exp : expressions)
			{
				if(isFirst)
				{
					solidExpString += exp;
					isFirst = false;
				}
				else
				{
					solidExpString += "," + exp;
				}
			}
			
			isFirst = true;
			String childExpString = "";
			for(OSLCQueryPart queryPart : children)
			{
				String childString = queryPart.toOrderByString();
				if(childString.length() > 0)
				{
					if(isFirst)
					{
						childExpString += childString;
						isFirst = false;
					}
					else
					{
						childExpString += "," + childString;
					}
				}
			}
			
			
			String tempStr = null;
			if(solidExpString.length() > 0 && childExpString.length() > 0)
			{
				tempStr = solidExpString + "," + childExpString;
			}
			else
			{
				tempStr = solidExpString + childExpString;
			}
			
			if(tempStr != null && tempStr.length() > 0)
			{
				if(isMember)
				{
					orderByStr = tempStr;
				}
				else
				{
					orderByStr += prefix + ":" + propertyName + "{" + tempStr + "}";
				}
			}
			return orderByStr;
		}
		
		public void add(OSLCQueryPart queryPart)
		{
			children.add(queryPart);
		}
		
		public void addOrderByExpression(String expression)
		{
			expressions.add(expression);
		}
		
		public OSLCQueryPart findClosestParentPart(String path)
		{
			if(!path.startsWith(this.xpath))
			{
				return null;
			}
			else if(path.length() <= this.xpath.length() || path.charAt(this.xpath.length()) != '/')
			{
				if(path.length() != this.xpath.length())
				{
					return null;
				}
			}

			for(OSLCQueryPart queryPart : children)
			{
				OSLCQueryPart result = queryPart.findClosestParentPart(path);
				if(result != null)
				{
					return result;
				}
			}

			return this;
		}
		
		/**
		 * Two composite parts are equal only when path, prefix and property name all match.
		 */
		public boolean equals(Object obj)
		{
			if (!(obj instanceof CompositeQueryPart)) 
			{
				return false;
			}
		    CompositeQueryPart part2 = (CompositeQueryPart) obj;
		    if (xpath.equals(part2.getXPath()) 
		    		&& prefix.equals(part2.prefix) 
		    		&& propertyName.equals(part2.propertyName))
		    {
		      return true;
		    }
		    else
		    {
		      return false;
		    }
		}
		
		/**
		 * Same pruning as the non-property part; sort expressions and the member flag are copied as
		 * well.
		 */
		public OSLCQueryPart clone(List<String> relatedEtIDs) 
		{
			boolean canBeClone = false;
			for(String id : relatedEtIDs)
			{
				canBeClone = relatedExecutionTokensID.contains(id);
				if(canBeClone)
				{
					break;
				}
			}
			if(canBeClone)
			{
				Set<OSLCQueryPart> newChildren = new HashSet<OSLCQueryPart>();
				for(OSLCQueryPart child : children)
				{
					OSLCQueryPart temp = child.clone(relatedEtIDs);
					if(temp != null)
					{
					  newChildren.add(temp);
					}
				}
				
				if(newChildren.size() > 0)
				{
					CompositeQueryPart cloned = new CompositeQueryPart(xpath, prefix, propertyName);
					cloned.setMember(isMember);
					cloned.children.addAll(newChildren);
					cloned.relatedExecutionTokensID.addAll(relatedExecutionTokensID);
					for(String exp : expressions)
					{
						cloned.addOrderByExpression(exp);
					}
					return cloned;
				}
			}
			
			return null;
		}
	}

	/**
	 * A leaf part for a single-valued property, or for a property that refers to a resource by
	 * link. It renders only as prefix:name and never holds children or sort expressions, and it
	 * never matches a nested path.
	 */
	private class PropertyRefQueryPart implements OSLCQueryPart
	{
		private String xpath = null;
		
		private String prefix = null;
		
		private String propertyName = null;
		
		private boolean isMember = false;
		
		private List<String> relatedExecutionTokensID = new ArrayList<String>();
		
		public PropertyRefQueryPart(String xpath, String prefix, String propertyName)
		{
			this.xpath = xpath;
			this.prefix = prefix;
			this.propertyName = propertyName;
		}

		public void add(OSLCQueryPart queryPart)
		{
			//do nothing;
		}
		
		public void addOrderByExpression(String expression)
		{
			//do nothing
		}
		
		public void addRelatedEtID(String etID)
		{
			this.relatedExecutionTokensID.add(etID);
		}
		
		public String getXPath()
		{
			return this.xpath;
		}
		
		public void setXPath(String xPath)
		{
			this.xpath = xPath;
		}
		
		public String getPrefix()
		{
			return this.prefix;
		}
		
		public String getPropertyName()
		{
			return this.propertyName;
		}
		
		/**
		 * Returns a new empty set each time, so updateQueryPartWithNewXPath stops at this leaf.
		 */
		public Set<OSLCQueryPart> getChildren()
		{
			return new HashSet<OSLCQueryPart>();
		}
		
		public void setMember(boolean isMember) 
		{
			this.isMember = isMember;
		}
		
		/**
		 * As a root, a member leaf is left out of oslc.properties; below the root it always
		 * renders.
		 */
		public String toPropertiesString(boolean isNestedProperty, boolean supportProperties)
		{
			if(!isNestedProperty)
			{
				if(isMember)
				{
					return "";
				}
				else
				{
					return toQueryString(supportProperties);
				}
			}
			return toQueryString(supportProperties);
		}
		
		/**
		 * As a root, only a member leaf goes into oslc.select; below the root it always renders.
		 */
		public String toSelectString(boolean isNestedProperty, boolean supportSelect)
		{
			if(!isNestedProperty)
			{
				if(isMember)
				{
					return toQueryString(supportSelect);
				}
				else
				{
					return "";
				}
			}
			return toQueryString(supportSelect);
		}
		
		/**
		 * In simple mode a leaf renders as empty, so a composite part above it falls back to
		 * wildcards.
		 */
		private String toQueryString(boolean complex)
		{
			if(complex)
			{
				return prefix + ":" + propertyName;
			}
			else
			{
				return ""; 
			}
		}

		public String toOrderByString()
		{
			return "";
		}
		
		/**
		 * Returns null so that addQueryPart never nests a new part under a leaf.
		 */
		public OSLCQueryPart findClosestParentPart(String path)
		{
			return null;
		}
		
		public boolean equals(Object obj)
		{
			if (!(obj instanceof PropertyRefQueryPart)) 
			{
				return false;
			}
		    PropertyRefQueryPart part2 = (PropertyRefQueryPart) obj;
		    if (xpath.equals(part2.getXPath()) 
		    		&& prefix.equals(part2.prefix) 
		    		&& propertyName.equals(part2.propertyName))
		    {
		      return true;
		    }
		    else
		    {
		      return false;
		    }

		}
		
		/**
		 * Copies the leaf when any given id is among its related ids; a leaf has no children to
		 * prune.
		 */
		public OSLCQueryPart clone(List<String> relatedEtIDs) 
		{
			boolean canBeClone = false;
			for(String id : relatedEtIDs)
			{
				canBeClone = relatedExecutionTokensID.contains(id);
				if(canBeClone)
				{
					break;
				}
			}
			if(canBeClone)
			{
				PropertyRefQueryPart cloned = new PropertyRefQueryPart(xpath, prefix, propertyName);
				cloned.setMember(isMember);
				cloned.relatedExecutionTokensID.addAll(relatedExecutionTokensID);
				return cloned;
			}
			
			return null;
		}
	}
	
	/**
	 * A node of the query tree. Nodes render the three OSLC parameters, report where a new path
	 * belongs, and are copied for recursive tokens; the implementations differ in which of these
	 * calls do anything.
	 */
	private interface OSLCQueryPart
	{
		String getXPath();
		
		void setXPath(String xPath);
		
		String getPrefix();
		
		String getPropertyName();
		
		Set<OSLCQueryPart> getChildren();
		
		/**
		 * isNestedProperty is false only for the roots passed from generateOSLCQueryProperties.
		 * The support flag chooses the complex prefix:name rendering when true and the simple *
		 * rendering when false.
		 */
		String toPropertiesString(boolean isNestedProperty, boolean supportProperties);
		
		String toSelectString(boolean isNestedProperty, boolean supportSelect);
		
		String toOrderByString();
		
		void add(OSLCQueryPart queryPart);
		
		void addOrderByExpression(String expression);
		
		void addRelatedEtID(String etID);
		
		OSLCQueryPart findClosestParentPart(String path);
		
		void setMember(boolean isMember);

		boolean equals(Object obj);
		
		/**
		 * Returns a copy pruned to the parts related to at least one of the given ids, or null
		 * when none is related.
		 */
		OSLCQueryPart clone(List<String> relatedEtIDs);
	}

	/**
	 * Abort the engine.
	 */
	@Override
	public void abort()
	{
	}

	/**
	 * cleans up the driver.
	 */
	@Override
	public void cleanUp()
	{
		// xmlDriver is created in prepareDriver, so cleanUp and every other delegating method need
		// that call first.
		xmlDriver.cleanUp();
	}

	/**
	 * Clear all caches of the driver.
	 */
	@Override
	public void clearCache()
	{
		xmlDriver.clearCache();
	}

	/**
	 * Get the {@link Feature} associated with the model.
	 * @param etId id of the execution token.
	 * @return Feature of the model expression.
	 */
	@Override
	public Feature getContext(String etId)
	{
		return xmlDriver.getContext(etId);
	}
	
	/**
	 * Get the {@link Entity} associated with from driver
	 * @param etId id of the execution token
	 * @param level the level of the data
	 * @return Entity for the execution token
	 */
	@Override
	public Entity getData(String etId, int level)
	{
		return xmlDriver.getData(etId, level);
	}

	/**
	 * Get the score the the driver has for an engine
	 */
	@Override
	public int getDriverEvaluationScore(Feature driverFeature)
	{
		// Returns a fixed score no matter which feature is given.
		return 100;
	}

	/**
	 * Get the features of the annotations offered by the driver.
	 */
	@Override
	public Feature getDriverFeatures(DataSource dataSource)
	{
		return null;
	}
	

	/**
	 * Return if there is any more data in the driver. 
	 * @return Boolean value if there is any more data. 
	 */
	@Override
	public boolean hasNext(String etId, int level, int parentLevel, EvaluationContext evalContext)
	{
		boolean result = false;
		
		// While isConfigured is false, startDriver runs on every call and does nothing.
		if (! isConfigured)
		{
			startDriver();
		}

		result = xmlDriver.hasNext(etId, level, parentLevel, evalContext);
		
		return result;
	}

	/**
	 * Initialize a driver with a datasource.
	 * @param datasource the DataSource to initiialize the driver with.
	 */
	@Override
	public void initDriver(DataSource dataSource)
	{
		//get the oslc supported properties and initialize them respectively.
		this.dataSource = dataSource;
		// Kept aside because prepareDriver later replaces the data source URI with a local file
		// path.
		this.baseDSURI = dataSource.getURI();
		// Schema access used to look up element declarations and their REST annotations by path.
		this.schemaAccess = new XSDSchemaAccessImpl(dataSource.getModelSchema().getSchema());
        String username = DatasourceUtils.getDataSourceProperty(dataSource, "username");
        String password = DatasourceUtils.getDataSourceProperty(dataSource, "password");
        String cookies = DatasourceUtils.getDataSourceProperty(dataSource, "cookies");
        this.credential = new Credential(username, password, cookies);

        
        // Boolean.valueOf gives false for a missing value or any text other than "true", so a
        // provider is treated as unsupported by default.
        this.oslcPropertiesSupported = Boolean.valueOf(DatasourceUtils.getDataSourceProperty(dataSource, "oslc.propertiesSupported"));
        this.oslcSelectSupported = Boolean.valueOf(DatasourceUtils.getDataSourceProperty(dataSource, "oslc.selectSupported"));
        this.oslcWhereSupported = Boolean.valueOf(DatasourceUtils.getDataSourceProperty(dataSource, "oslc.whereSupported"));
        this.oslcOrderBySupported = Boolean.valueOf(DatasourceUtils.getDataSourceProperty(dataSource, "oslc.orderBySupported"));
        this.oslcPageSize = DatasourceUtils.getDataSourceProperty(dataSource, "oslc.pageSize");
        try
        {
        	// A missing property makes Integer.valueOf throw NumberFormatException as well, so
        	// absent and non-numeric text both give 0. For example, "50" gives 50 and "fifty"
        	// gives 0.
        	this.pageSize = Integer.valueOf(this.oslcPageSize);
        }
        catch(NumberFormatException nfe)
        {
        	this.pageSize = 0;
        }
        
        // Holds the accept header, the extra headers, the OSLC version header and the
        // authentication method used whenever the provider is fetched.
        this.connectionArguments = new ConnectionArguments();
        String acceptHeader = DatasourceUtils.getDataSourceProperty(dataSource, "accept header");
        connectionArguments.setAcceptHeader(acceptHeader);
        
        String extraHeaders = DatasourceUtils.getDataSourceProperty(dataSource, "extra headers");
        connectionArguments.addExtraHeaders(extraHeaders);
        
        //OSLC-Core-Version =2.0
        connectionArguments.addHeader(OSLC_CORE_VERSION, "2.0");
        
        // Sets how fetches in prepareDriver and reset authenticate, together with the credential
        // built above.
        String authMethod = DatasourceUtils.getDataSourceProperty(this.dataSource, "authentication");
		connectionArguments.setAuthenticationMethod(authMethod);  
	}

	/**
	 * Prepare the runtime information of all ExecutionTokens 
	 * used by specific driver to read the instance data.
	 */
	@Override
	public void prepareDriver(LoadSession loadSession)
	{
		// With no evaluation context, a native filter is evaluated in a fresh context that holds
		// only the template variables.
		prepareDriver(loadSession, null);
	}

	/**
	 * Prepare the runtime information of all ExecutionTokens 
	 * used by specific driver to read the instance data.
	 */
	@Override
	public void prepareDriver(LoadSession loadSession, EvaluationContext evalContext)
	{
		this.loadSession = loadSession;
		// A new inner driver is created on each call, and only tokens registered before this point
		// are passed to it.
		xmlDriver = new XMLGenericLoadDriver();
		for(ExecutionToken et : this.registeredTokens)
		{
			xmlDriver.register(et);
		}
		String result = "";
		// When the URI names an existing local file, that file is read as is and no OSLC query is
		// built.
		File localFile = new File(this.dataSource.getURI());
		try
		{
			if(!localFile.exists())
			{
				//oslcPageSizePart
				String oslcPageSizePart = "";
				if(this.pageSize > 0)
				{
					oslcPageSizePart = OSLC_QUERY_PAGE_SIZE + this.pageSize;
				}
				// Must run before the token passes, because recursive cloning reads the descendant
				// lists built here.
				preProcessExecutionTokens();
				//even for property ref, the select and properties also are generated.
				//and this query part will be used to add to order by clause 
				//in case of nativeSort.
				for(ExecutionToken et : this.registeredTokens)
				{
					// The first pass builds the query tree from every token. The second pass
					// clones subtrees for recursive tokens, which needs every token's parts to
					// exist already.
					processExecutionToken(et, evalContext);
				}

				for(ExecutionToken et : this.registeredTokens)
				{
					processExecutionTokenRecursive(et);
				}
				
				String whereClause = "";
				//generate where clause
				if(this.oslcWhereSupported)
				{
					// Only the native filter of the token with the shortest path becomes
					// oslc.where; filters of other tokens are not sent to the provider.
					ExecutionToken parent = getParent();
					if(parent.getFilter().isNative())
					{
						if(evalContext == null)
						{
							evalContext = new EvaluationContext();
							evalContext.setTemplateVariables(loadSession.getTemplate().getVariables());
						}
						FilterEvaluator evaluator = FilterEvaluator.createEngine("JavaScript");
						// The native filter text is evaluated against the context, and a null or
						// blank result adds no where clause.
						String filter = evaluator.evaluateVariableFilter(parent.getFilter().getNativeFilter(), evalContext);
						if(filter!=null && filter.trim().length()>0)
						{
							whereClause += OSLC_QUERY_WHERE + filter.trim();
						}
					}
				}
				else
				{
					String[] parameters = new String[0];
					// The provider cannot filter, so this is logged and the query is sent without
					// oslc.where.
					RPELog.getInstance().logMessage("3518", parameters, null, Messages.getInstance());
				}
				

				//generate select and properties string
				String queryParameter = generateOSLCQueryProperties();
				
				//generate order by clause
				String orderByClause = "";
				if(this.oslcOrderBySupported)
				{
					orderByClause = generateOSLCOrderByClause();
				}
				else
				{
					String[] parameters = new String[0];
					RPELog.getInstance().logMessage("3522", parameters, null, Messages.getInstance());
				}
				
				// A URI that already has a query string is extended with & and any other URI with
				// ?, so "U?x=1" becomes "U?x=1&oslc.select=q:b" and "U" becomes
				// "U?oslc.select=q:b".
				if(this.dataSource.getURI().contains(FIELDS_QUESTIONMARK))
				{
					result = this.dataSource.getURI()+FIELDS_SEPARATOR;
				}
				else
				{
					result = this.dataSource.getURI()+FIELDS_QUESTIONMARK;
				}
				
				// Each non-empty parameter is added with a trailing &, in the order
				// select/properties, where, orderBy, pageSize, and the last & is cut off below.
				// When no parameter is added to a URI that had no ?, the URL ends in a bare ?.
				if(queryParameter != null && queryParameter.length() > 0)
				{
					result += queryParameter + FIELDS_SEPARATOR;
				}
				
				if(whereClause != null && whereClause.length() > 0)
				{
					result += whereClause + FIELDS_SEPARATOR;
				}
				
				if(orderByClause != null && orderByClause.length() > 0)
				{
					result += orderByClause + FIELDS_SEPARATOR;
				}
				
				if(oslcPageSizePart != null & oslcPageSizePart.length() > 0)
				{
					result += oslcPageSizePart + FIELDS_SEPARATOR;
				}
				
				if(result.charAt(result.length()-1) == '&')
				{
					result = result.substring(0,result.length() -1);
				}
				// Encoding is applied once, to the whole URL after every part has been joined.
				result = URIUtils.encodeURI(result);
				String messageString = Messages.getInstance().getMessage("load.restv2.info.url", new String[] {result});
				loadSession.getListener().progress(messageString);
			}
			
			if(localFile.exists())
			{
				xmlPath = localFile.getAbsolutePath();
				dataSource.setSourceInformation(xmlPath);
			}
			else
			{
				// Fetches the URL with the credential and connection arguments. The returned local
				// path is what the inner driver reads, while the URL itself is recorded as the
				// source information.
				xmlPath = loadSession.getUrlDataProvider().cacheResource(result, credential, connectionArguments);
				dataSource.setSourceInformation(result);
			}
		} 
		catch (IOException e)
		{
			// handleError either picks a mockup file for xmlPath or throws a LoadException.
			handleError(e);
		} 
		catch (RPEException e)
		{
			handleError(e);
		}
		
		
		// Go try to initialize the driver with a file
		this.dataSource.setURI(xmlPath);

        // The data source now points at the local file, so the inner XML driver initialises from
        // it and then receives each connection header by name.
        xmlDriver.initDriver(dataSource);
        for(String headerName : connectionArguments.getHeadersNames())
        {
        	xmlDriver.addConnectionArguments(headerName, connectionArguments.getHeaderValue(headerName));
        }
		xmlDriver.prepareDriver(loadSession);
	}
	
	/**
	 * Register an ExecutionToken with the driver.
	 * @param executionToken the ExecutionToken to register. 
	 */
	@Override
	public void register(ExecutionToken executionToken)
	{
		// The token is stored both in the set and under its id. A token registered after
		// prepareDriver never reaches the inner driver.
		registeredTokens.add( executionToken );
		idEtMap.put(executionToken.getId(), executionToken);
	}

	/**
	 * Reset all request context back to the start.
	 */
	@Override
	public void reset()
	{
		reset(null);
	}

	/**
	 * Reset all request context back to the start.
	 */
	@Override
	public void reset(EvaluationContext evalContext)
	{
		// Restores the original URI, which prepareDriver replaced with the local path; without
		// this the local file would be found and the provider would not be queried again.
		this.dataSource.setURI(this.baseDSURI);
		String result = "";
		File localFile = new File(this.dataSource.getURI());
		try
		{
			if(!localFile.exists())
			{
				//oslcPageSizePart
				String oslcPageSizePart = "";
				if(this.pageSize > 0)
				{
					oslcPageSizePart = OSLC_QUERY_PAGE_SIZE + this.pageSize;
				}
				
				// The URL is assembled as in prepareDriver, but the query tree is not rebuilt. The
				// parts from prepareDriver render again, so only the where clause can change,
				// through the new evaluation context.
				String whereClause = "";
				//generate where clause
				if(this.oslcWhereSupported)
				{
					ExecutionToken parent = getParent();
					if(parent.getFilter().isNative())
					{
						if(evalContext == null)
						{
							evalContext = new EvaluationContext();
							evalContext.setTemplateVariables(loadSession.getTemplate().getVariables());
						}
						FilterEvaluator evaluator = FilterEvaluator.createEngine("JavaScript");
						String filter = evaluator.evaluateVariableFilter(parent.getFilter().getNativeFilter(), evalContext);
						if(filter!=null && filter.trim().length()>0)
						{
							whereClause += OSLC_QUERY_WHERE + filter.trim();
						}
					}
				}
				else
				{
					String[] parameters = new String[0];
					RPELog.getInstance().logMessage("3518", parameters, null, Messages.getInstance());
				}
				
				//generate select and properties string
				String queryParameter = generateOSLCQueryProperties();
				
				//generate order by clause
				String orderByClause = "";
				if(this.oslcOrderBySupported)
				{
					orderByClause = generateOSLCOrderByClause();
				}
				else
				{
					String[] parameters = new String[0];
					RPELog.getInstance().logMessage("3522", parameters, null, Messages.getInstance());
				}
				
				if(this.dataSource.getURI().contains(FIELDS_QUESTIONMARK))
				{
					result = this.dataSource.getURI()+FIELDS_SEPARATOR;
				}
				else
				{
					result = this.dataSource.getURI()+FIELDS_QUESTIONMARK;
				}
				
				if(queryParameter != null && queryParameter.length() > 0)
				{
					result += queryParameter + FIELDS_SEPARATOR;
				}
				
				if(whereClause != null && whereClause.length() > 0)
				{
					result += whereClause + FIELDS_SEPARATOR;
				}
				
				if(orderByClause != null && orderByClause.length() > 0)
				{
					result += orderByClause + FIELDS_SEPARATOR;
				}
				
				if(oslcPageSizePart != null & oslcPageSizePart.length() > 0)
				{
					result += oslcPageSizePart + FIELDS_SEPARATOR;
				}
				
				if(result.charAt(result.length()-1) == '&')
				{
					result = result.substring(0,result.length() -1);
				}
				result = URIUtils.encodeURI(result);
				String messageString = Messages.getInstance().getMessage("load.restv2.info.url", new String[] {result});
				loadSession.getListener().progress(messageString);
			}
			
			if(localFile.exists())
			{
				xmlPath = localFile.getAbsolutePath();
			}
			else
			{
				// Fetches again; the source information recorded by prepareDriver is left
				// unchanged.
				xmlPath = loadSession.getUrlDataProvider().cacheResource(result, credential, connectionArguments);
			}

		} 
		catch (IOException e)
		{
			handleError(e);
		} 
		catch (RPEException e)
		{
			handleError(e);
		}
		
		
		// Go try to initialize the driver with a file
		this.dataSource.setURI(xmlPath);

        xmlDriver.initDriver(dataSource);
        for(String headerName : connectionArguments.getHeadersNames())
        {
        	xmlDriver.addConnectionArguments(headerName, connectionArguments.getHeaderValue(headerName));
        }
		// The inner driver is reinitialised on the fresh file and then reset with the same
		// evaluation context.
		xmlDriver.reset(evalContext);
	}
	
	/**
	 * Nothing has to be started for this driver.
	 */
	private void startDriver()
	{
	}
	
	/**
	 * 
	 * @param e
	 * @throws LoadException
	 */
	private void handleError(Exception e)
	{
		// Reports through the session listener when there is one and otherwise logs. loadSession
		// must already be set, which holds for the calls from prepareDriver and reset.
		if (this.loadSession.getListener() != null)
		{	
			String localizedMsg = Messages.getInstance().getMessage("load.error.ds_access_error", 
					new String[] { this.dataSource.getURI(), e.getLocalizedMessage() });
			this.loadSession.getListener().progress(localizedMsg);
			this.loadSession.getListener().progress(
				Messages.getInstance().getMessage("engine.core.error.dataconfiguration", 
				new String[] { this.dataSource.getDataSourceID() }));
		}
		else
		{
			RPELog.getInstance().logMessage("3320", new String[] { this.dataSource.getDataSourceID() },
				null, Messages.getInstance());
		}
		// Load the value of the datasource property "ignore data source configuration errors"
		boolean ignoreErrors = true;
		
		// Errors are ignored unless the docspec metadata property is present and its raw value is
		// not "true"; a missing property keeps the default of ignoring.
		Property ignoreProp = this.loadSession.getDocspec().getRuntime().getMetadata().getProperty("ignore data source configuration errors");
		if(ignoreProp != null && ignoreProp.getValue() != null)
		{
			ignoreErrors = new Boolean(ignoreProp.getValue().getRawValue());
		}

		if(ignoreErrors)
		{

			String path = null;
			// A mockup file already recorded on the session is reused instead of being written
			// again.
			if(this.loadSession.getMockupXMLPath() != null)
			{
				path = this.loadSession.getMockupXMLPath();
				xmlPath = path;
			}
			else
			{
				path = FileUtils.getTempFileName("mockup");

				FileWriter writer;
				try
				{
					writer = new FileWriter(new File(path));
					// A document with one empty element gives the inner driver a file it can load
					// in place of the failed data.
					writer.write("<nop/>");
					writer.close();
					this.xmlPath = path;
				}
				catch (FileNotFoundException e1)
				{
					throw new LoadException(e1.getLocalizedMessage(), e1);
				}
				catch (IOException e2)
				{
					throw new LoadException(e2.getLocalizedMessage(), e2);
				}
				// Recorded on the session so that later failures reuse this path.
				this.loadSession.setMockupXMLPath(path);
			}
		}
		else
		{
			// When errors are not ignored, loading stops with the original message and cause.
			throw new LoadException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Get RESTv2Annotation for given XSDElementDeclaration
	 * @param decl
	 * @return
	 */
	private RESTv2Annotation getAnnotation(XSDElementDeclaration decl, String part)
	{
		// Uses the annotation of the resolved declaration, falling back to the unresolved
		// declaration at the same path when the resolved one has none. When neither has an
		// annotation, every field keeps its default, so the element is treated as not being a
		// property.
		XSDAnnotation xsdannotation = decl.getAnnotation();
		RESTv2Annotation resta = new RESTv2Annotation();
		if(xsdannotation == null)
		{
			XSDElementDeclaration elem = schemaAccess.getUnresolvedElementDecl(part);
			if(elem == null)
			{
				return resta;
			}
			
			xsdannotation = elem.getAnnotation();
			if(xsdannotation == null)
			{
				return resta;
			}
		}
		
		// The direct children of each appinfo element are parsed in document order, so a later
		// duplicate overrides an earlier one.
		for (Element elem : xsdannotation.getApplicationInformation()) 
		{   
			for (int i = 0; i < elem.getChildNodes().getLength(); i++)
			{
				Node node = elem.getChildNodes().item(i);
				this.parseAnnotation(node, resta);
			}             
		}
		return resta;
	}

	/**
	 * parse the annotation(equivalent to <xs:appinfo>) node to get required content,
	 * it is the property
	 * @param node
	 */
	private void parseAnnotation(Node node, RESTv2Annotation resta)
	{
		// Text and comment nodes have no local name and are skipped here.
		String name = node.getLocalName();
		if(name == null || name.length() == 0)
		{
			return;
		}
		
		if(PREFIX.equals(name))
		{
			resta.setPrefix(node.getTextContent().trim());
		}
		else if(PREFIX_BASE.equals(name))
		{
			//do nothing 
		}
		else if(PROPERTY_NAME.equals(name))
		{
			resta.setPropertyName(node.getTextContent().trim());
		}
		else if(VALUE_TYPE.equals(name))
		{
			resta.setValueType(node.getTextContent().trim());
		}
		else if(IS_PROPERTY.equals(name))
		{
			// Boolean.valueOf treats any text other than "true", ignoring case, as false.
			resta.setProperty(Boolean.valueOf(node.getTextContent().trim()));
		}
		else if(IS_MEMBER.equals(name))
		{
			resta.setMember(Boolean.valueOf(node.getTextContent().trim()));
		}
		else if(IS_REFERENCE.equals(name))
		{
			resta.setReference(Boolean.valueOf(node.getTextContent().trim()));
		}
	}
	
	private void preProcessExecutionTokens()
	{
		//construct the execution token map 
		for(ExecutionToken et : this.registeredTokens)
		{
			// Each list starts with the token's own id, and addDescendants then appends children
			// depth first. For example, token A with child B and grandchild C gets the list [A, B,
			// C].
			List<String> descendants = etDescendantsMap.get(et.getId());
			if(descendants == null)
			{
				descendants = new ArrayList<String>();
				descendants.add(et.getId());
				etDescendantsMap.put(et.getId(), descendants);
			}
			
			addDescendants(descendants, et);
			
		}
	}
	
	private void addDescendants(List<String> descendants, ExecutionToken et)
	{
		for(ExecutionToken child : et.getExecutionTokens())
		{
			descendants.add(child.getId());
			addDescendants(descendants, child);
		}
	}
	
	/**
	 * Get parts for given execution token, each part is a model expresion
	 * @param et
	 * @param evalContext 
	 * @throws RPEException 
	 */
	private void processExecutionToken(ExecutionToken et, EvaluationContext evalContext) throws RPEException
	{
		// Builds every prefix of the token's absolute path, so a/b/c gives /a, /a/b and /a/b/c.
		// Each prefix either gets a new query part or, when a part already exists for it, has this
		// token added to that part.
		String query = et.getDataLink().getAbsoluteQName();
		StringTokenizer stk = new StringTokenizer(query, "/");
		String part = "/";
		while(stk.hasMoreTokens())
		{
			if("/".equals(part)) 
			{
				part += stk.nextToken();
			}
			else
			{
				part += "/" + stk.nextToken();
			}
			OSLCQueryPart cachedPart = xpathQueryPartMap.get(part);
			// A path seen before reuses its part, provided that part still carries the same path.
			if(cachedPart != null && cachedPart.getXPath().equals(part))
			{
				//do nothing, just add related ET id
				cachedPart.addRelatedEtID(et.getId());
			}
			else
			{
				OSLCQueryPart queryPart = null;
				// The kind of part depends on the schema annotation. No declaration, or a
				// non-property element, gives a pass-through part. A resource-typed property gives
				// a reference leaf when isReference is set and a composite part otherwise. Any
				// other property gives a leaf.
				XSDElementDeclaration decl = schemaAccess.getElementDecl(part);
				if(decl == null)
				{
					//while if it is not a valid path?
					queryPart = new NonPropertyQueryPart(part);
					addQueryPart(queryPart);
				}
				else
				{
					RESTv2Annotation resta = getAnnotation(decl, part);
					if(resta.isProperty())
					{
						if(resta.isResourceTypeProperty())
						{
							if(resta.isReference())
							{
								//for Property composition with reference resource
								queryPart = new PropertyRefQueryPart(part, resta.getPrefix(), resta.getPropertyName());
								queryPart.setMember(resta.isMember());
								addQueryPart(queryPart);
							}
							else
							{
								//for Property composition with inner resource
								queryPart = new CompositeQueryPart(part, resta.getPrefix(), resta.getPropertyName());
								queryPart.setMember(resta.isMember());
								addQueryPart(queryPart);
							}
						}
						else
						{
							//for Property single value
							queryPart = new PropertyRefQueryPart(part, resta.getPrefix(), resta.getPropertyName());
							queryPart.setMember(resta.isMember());
							addQueryPart(queryPart);
						}
					}
					else
					{
						//for non Property
						queryPart = new NonPropertyQueryPart(part);
						addQueryPart(queryPart);
					}
				}
				
				if(queryPart!=null)
				{
					xpathQueryPartMap.put(part, queryPart);
					queryPart.addRelatedEtID(et.getId());
				}
			}
		}
		
		// Each attribute the token references, except _value, becomes a path under the token's own
		// path. Only undeclared paths and declared properties get a part, so a declared
		// non-property reference is skipped.
		Set<String> references = getReferencesSet(et.getReferences());
		for(String exprName : references)
		{
			String fullName = "/"+query + "/"+ exprName;
			OSLCQueryPart cachedPart = xpathQueryPartMap.get(fullName);
			if(cachedPart != null && cachedPart.getXPath().equals(fullName))
			{
				//do nothing, just add related ET id
				cachedPart.addRelatedEtID(et.getId());
			}
			else
			{
				OSLCQueryPart queryPart = null;
				XSDElementDeclaration decl = schemaAccess.getElementDecl(fullName);
				if(decl == null)
				{
					//while if it is not a valid path?
					queryPart = new NonPropertyQueryPart(fullName);
				}
				else
				{
					RESTv2Annotation resta = getAnnotation(decl, fullName);
					if(resta.isProperty())
					{
						//for Property
						queryPart = new PropertyRefQueryPart(fullName, resta.getPrefix(), resta.getPropertyName());
						queryPart.setMember(resta.isMember());
					}
				}
				
				// The part is added to the tree before it is mapped, so addQueryPart places it
				// under the deepest part on the token's path.
				if(queryPart != null)
				{
					addQueryPart(queryPart);
					xpathQueryPartMap.put(fullName, queryPart);
					queryPart.addRelatedEtID(et.getId());
				}
			}
		}
		
		// Native sorts are parsed only when the provider supports oslc.orderBy. They attach to
		// parts that the path walk above has already created.
		if(oslcOrderBySupported)
		{
			processExecutionTokenNativeSort(et); 
		}
	}
	
	/**
	 * Spreads a native sort string over the composite parts on the token's path. The text before
	 * each { is expected to be prefix:name and selects the part that the nested expressions belong
	 * to. Each , or } ends one expression. Expressions outside any braces go to the first
	 * composite part on the path, and are logged as ignored when it has none. For example,
	 * "+p:a,q:b{-r:c}" adds "+p:a" to the first composite part and "-r:c" to the part named q:b.
	 */
	private void processExecutionTokenNativeSort(ExecutionToken et) throws RPEException
	{
		if(et.getSort().isNative())
		{
			String sort = et.getSort().getNativeSort();
			String query = et.getDataLink().getAbsoluteQName();

			// Path segments used to rebuild keys such as /a and /a/b when searching
			// xpathQueryPartMap.
			String[] xpart = query.split("/");
			
			Stack<OSLCQueryPart> stack = new Stack<OSLCQueryPart>();
			String lastXPath = "";
			OSLCQueryPart firstCompositeQueryPart = null;
			// lastXPath and lastIndex are passed to the search by value and never advanced here,
			// so each search at a { starts again from the first segment.
			Integer lastIndex = new Integer(0);
			
			// While this is true, a group whose prefix:name matched no composite part is being
			// skipped. Its text, braces included, collects in header until its closing }, and it
			// is then logged as one ignored expression.
			boolean nativeSortIgnored = false;
			// Counts open braces, both to detect unbalanced input and to find the } that closes a
			// skipped group.
			int nestedLevel = 0;
			StringBuffer header = new StringBuffer();
			for(int index = 0; index < sort.length(); index++) 
			{
				char c = sort.charAt(index);
				if(c == OSLC_SEPARATOR_BRACE_LEFT.charAt(0))
				{
					nestedLevel++;
					if(nativeSortIgnored)
					{
						header.append(c);
					}
					else
					{
						// The text before a { is split on ':' into the prefix and property name
						// used to find the composite part.
						String[] temp = header.toString().split(":");
						String prefix = temp[0];
						String propertyName = temp[1];
						
						OSLCQueryPart queryPart  = findCompositeQueryPartFromXPath(lastXPath, lastIndex, xpart, prefix, propertyName);
						
						if(queryPart != null)
						{
							stack.add(queryPart);
							header = new StringBuffer();
						}
						else
						{
							nativeSortIgnored = true;
							header.append(c);
						}
					}
				}
				else if(c == OSLC_SEPARATOR_COMMA.charAt(0))
				{
					if(nativeSortIgnored)
					{
						header.append(c);
					}
					else
					{
						if(header.length()>0)
						{
							String expString = header.toString().trim();
							if(stack.size()>0)
							{
								stack.peek().addOrderByExpression(expString);
							}
							else
							{
								if(firstCompositeQueryPart==null)
								{
									firstCompositeQueryPart = findFirstCompositeQueryPartFromXPath(xpart);
								}
								
								if(firstCompositeQueryPart != null)
								{
									firstCompositeQueryPart.addOrderByExpression(expString);
								}
								else
								{
									RPELog.getInstance().logMessage("3520", new String[] { expString }, null, Messages.getInstance());
								}
							}
							header = new StringBuffer();
						}
					}
				}
				else if(c == OSLC_SEPARATOR_BRACE_RIGHT.charAt(0))
				{
					nestedLevel--;
					
					if(nativeSortIgnored)
					{
						// A skipped group ends when its } brings the depth back to the number of
						// matched groups still open; braces nested inside the skipped group do not
						// end it.
						if(stack.size() == nestedLevel)
						{
							nativeSortIgnored = false;
							header.append(c);
							String[] parameters = new String[1];
							parameters[0]=header.toString();
							RPELog.getInstance().logMessage("3520", parameters, null, Messages.getInstance());
							header = new StringBuffer();
						}
					}
					else
					{
						if(header.length()>0)
						{
							String expString = header.toString().trim();
							if(stack.size()>0)
							{
								stack.peek().addOrderByExpression(expString);
							}
							else
							{
								if(firstCompositeQueryPart==null)
								{
									firstCompositeQueryPart = findFirstCompositeQueryPartFromXPath(xpart);
								}
								
								if(firstCompositeQueryPart != null)
								{
									firstCompositeQueryPart.addOrderByExpression(expString);
								}
								else
								{
									RPELog.getInstance().logMessage("3520", new String[] { expString }, null, Messages.getInstance());
								}
							}
							header = new StringBuffer();
						}
						// Closing a matched group stops expressions going to it; later ones go to
						// the enclosing group or to the first composite part.
						stack.pop();
					}
				}
				else 
				{
					header.append(c);
				}
			}

			// Unclosed braces are logged together with the whole sort string, and expressions
			// already attached stay in place.
			if(nestedLevel > 0)
			{
				String[] parameters = new String[1];
				parameters[0]=sort;
				RPELog.getInstance().logMessage("3521", parameters, null, Messages.getInstance());
			}
			
			// Text after the last separator is the final expression, and it always goes to the
			// first composite part on the path.
			if(header.length()>0)
			{
				String expString = header.toString().trim();
				if(firstCompositeQueryPart==null)
				{
					firstCompositeQueryPart = findFirstCompositeQueryPartFromXPath(xpart);
				}
				if(firstCompositeQueryPart != null)
				{
					firstCompositeQueryPart.addOrderByExpression(expString);
				}
				else
				{
					RPELog.getInstance().logMessage("3520", new String[] { expString }, null, Messages.getInstance());
				}
			}
		}
	}
	
	/**
	 * Extends the path one segment at a time and returns the first composite part with the given
	 * prefix and name, or null. The index and path changes made here stay local to this call.
	 */
	private OSLCQueryPart findCompositeQueryPartFromXPath(String lastXPath, Integer lastIndex, String[] xpath, String prefix, String propertyName)
	{
		while(lastIndex < xpath.length)
		{
			lastXPath += "/"+xpath[lastIndex++];
			
			OSLCQueryPart tempPart = xpathQueryPartMap.get(lastXPath);
			if(tempPart instanceof CompositeQueryPart 
					&& prefix.equals(tempPart.getPrefix()) 
					&& propertyName.equals(tempPart.getPropertyName()))
			{
				return tempPart;
			}
		}
		return null;
	}
	
	/**
	 * Returns the composite part nearest the root on the path, or null when the path has none.
	 */
	private OSLCQueryPart findFirstCompositeQueryPartFromXPath(String[] xpath)
	{
		int index = 0;
		String path = "";
		while(index < xpath.length)
		{
			path += "/"+xpath[index++];
			
			OSLCQueryPart tempPart = xpathQueryPartMap.get(path);
			if(tempPart instanceof CompositeQueryPart)
			{
				return tempPart;
			}
		}
		return null;
	}
	
	private String generateOSLCQueryProperties()
	{
		String propertiesStr = "";
		String selectStr = "";
		String queryStr = "";
		boolean isPropFirst = true;
		boolean isSelectFirst = true;
		for(OSLCQueryPart queryPart : this.topParts)
		{
			// Each root is rendered as a top-level part, which decides per part whether its text
			// goes into properties, into select, or into neither.
			String propertyTemp = queryPart.toPropertiesString(false, this.oslcPropertiesSupported);
			String selectTemp = queryPart.toSelectString(false, this.oslcSelectSupported);
			
			if(propertyTemp.length() > 0)
			{
				if(isPropFirst)
				{
					propertiesStr += propertyTemp;
					isPropFirst = false;
				}
				else
				{
					propertiesStr += OSLC_SEPARATOR_COMMA + propertyTemp;
				}
			}
			
			if(selectTemp.length() > 0)
			{
				if(isSelectFirst)
				{
					selectStr += selectTemp;
					isSelectFirst = false;
				}
				else
				{
					selectStr += OSLC_SEPARATOR_COMMA + selectTemp;
				}
			}
		}
		
		// select comes first and properties follows after &, as in
		// "oslc.select=q:b&oslc.properties=p:a{q:b}"; when both are empty the result is an empty
		// string.
		if(selectStr.length() > 0)
		{
			queryStr = OSLC_QUERY_SELECT + selectStr;
		}
		
		if(propertiesStr.length() > 0)
		{
			if(queryStr.length() > 0)
			{
				queryStr += FIELDS_SEPARATOR + OSLC_QUERY_PROPERTIES + propertiesStr;
			}
			else
			{
				queryStr = OSLC_QUERY_PROPERTIES + propertiesStr;
			}
		}
		
		return queryStr;
	}
	
	private void processExecutionTokenRecursive(ExecutionToken et)
	{
		if(et.getRecursiveLevel() > 0 )
		{
			//relative model expression vs recursive model expression, if recursive is longer, it is invalid
			String[] segments = et.getDataLink().getRelativeQName().split("/");
			// When the recursion has more segments than the relative path, the token is left
			// without recursive copies.
			if(et.getRecursiveSegments() > segments.length)
			{
				// invalid case
				return;
			}
			
			String query = "/"+ et.getDataLink().getAbsoluteQName();
			String[] querySegments = et.getDataLink().getAbsoluteQName().split("/");
			
			String needBeCloned = "";
			int index = 0;
			// Keeps the leading segments up to and including the first segment of the relative
			// path. For absolute a/b/c and relative b/c, the loop gives /a/b, index is stepped
			// back to 1, and the copy below fills ["b", "c"].
			for(; index <= (querySegments.length-segments.length); index++)
			{
				needBeCloned += "/" + querySegments[index];
			}
			
			index--;
			int i = 0;
			// The copy below fills querySegments.length minus index entries, so this array must be
			// at least that long.
			String[] recursiveSegments = new String[et.getRecursiveSegments()];
			for(; index < querySegments.length; index++)
			{
				recursiveSegments[i++] = querySegments[index];
			}
			
			OSLCQueryPart cloned = null;
			OSLCQueryPart tobeCloned = xpathQueryPartMap.get(needBeCloned);
			if(tobeCloned != null)
			{
				// Pruned to the parts related to this token or its descendants; the result is null
				// when none of them is related.
				cloned = tobeCloned.clone(this.etDescendantsMap.get(et.getId()));
			}
			
			int recursive = et.getRecursiveLevel();
			OSLCQueryPart parent =  xpathQueryPartMap.get(query);
			String newXPath = query;
			// Each round adds one more copy, one recursion step deeper. It clones again, rewrites
			// the paths under newXPath, attaches the copy to the current parent, and then moves
			// parent to the part at the longer path. With two segments b and c, the first copy
			// hangs under /a/b/c and the next under /a/b/c/b/c.
			while(recursive>0 && cloned!=null)
			{
				OSLCQueryPart toBeAdd = cloned.clone(this.etDescendantsMap.get(et.getId()));
				updateQueryPartWithNewXPath(toBeAdd, query, newXPath, recursiveSegments, 0);
				parent.add(toBeAdd);
				for(int j=0; j<recursiveSegments.length; j++)
				{
					newXPath += "/"+recursiveSegments[j];
				}
				parent = parent.findClosestParentPart(newXPath);
				recursive--;
			}
		}
	}
	
	/**
	 * Moves a cloned subtree under newXPath, one recursion segment per depth, and keeps any path
	 * tail beyond basedXPath. With base /a/b/c, new /a/b/c and segments [b, c]: the root /a/b
	 * becomes /a/b/c/b, its child /a/b/c becomes /a/b/c/b/c, and the grandchild /a/b/c/d becomes
	 * /a/b/c/b/c/d.
	 */
	private void updateQueryPartWithNewXPath(OSLCQueryPart queryPart, String basedXPath, String newXPath, String[] recursiveSegments, int index)
	{
		String ownSpecPath = "";
		if(queryPart.getXPath().length()>basedXPath.length())
		{
			 ownSpecPath = queryPart.getXPath().substring(basedXPath.length());
		}
		
		if(index < recursiveSegments.length)
		{
			newXPath += "/"+recursiveSegments[index];
		}
		queryPart.setXPath(newXPath+ownSpecPath);
		
		for(OSLCQueryPart part : queryPart.getChildren())
		{
			updateQueryPartWithNewXPath(part, basedXPath, newXPath, recursiveSegments, index+1);
		}
	}
	
	private String generateOSLCOrderByClause()
	{
		String orerByStr = "";
		boolean isFirst = true;
		for(OSLCQueryPart queryPart : this.topParts)
		{
			// Each root contributes its sort string, and the non-empty ones are joined with
			// commas. For example, a root p:a holding "+q:b" gives "oslc.orderBy=p:a{+q:b}".
			String temp = queryPart.toOrderByString();
			if(temp.length()>0)
			{
				if(isFirst)
				{
					orerByStr += temp;
					isFirst = false;
				}
				else
				{
					orerByStr += OSLC_SEPARATOR_COMMA + temp;
				}
			}
		}
		
		if(orerByStr.length() > 0)
		{
			orerByStr = OSLC_QUERY_ORDERBY + orerByStr;
		}
		
		return orerByStr;
	}
	
	/**    
	 * Get references as a set of string tokens(references name)
	 * @param refList
	 * @return
	 */
	protected Set<String> getReferencesSet(List<DataExpression> refList)
	{
		// References named _value are excluded, and duplicate names collapse into one entry.
		Set<String>references = new HashSet<String>();
		for (DataExpression expr: refList)
		{
			if(!expr.getQName().equals("_value"))
			{
				references.add(expr.getQName());
			}
		}
		return references;
	}
	
	/**
	 * Places a part under the deepest existing part whose path is its ancestor, or drops it when
	 * that part is equal to it. With no match in any root, the part becomes a new root. Parts must
	 * be added ancestors first, since a root added early is never moved under a later ancestor.
	 */
	private void addQueryPart(OSLCQueryPart queryPart)
	{
		for(OSLCQueryPart part : topParts)
		{
			OSLCQueryPart result = part.findClosestParentPart(queryPart.getXPath());
			if(result != null)
			{
				if(result.equals(queryPart))
				{
					return;
				}
				else
				{	
					result.add(queryPart);
					return;
				}
			}
		}
		
		this.topParts.add(queryPart);
	}
	
	/**
	 * Get the registered execution token with the shortest absolute model expression.
	 */
	private ExecutionToken getParent()
	{
		// Returns the token with the shortest path. A tie keeps the token met first in set order,
		// and an empty set gives null.
		ExecutionToken result = null;
		for(ExecutionToken et : this.registeredTokens)
		{
			if(result == null)
			{
				result = et;
			}
			else if(et.getDataLink().getAbsoluteQName().length() < result.getDataLink().getAbsoluteQName().length())
			{
				result = et;
			}
		}
		return result;
	}
}

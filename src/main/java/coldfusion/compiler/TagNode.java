/*
 * Base syntax-tree node for a tag statement, whether written as a tag or in script. Its attributes
 * arrive as an expression list and are copied once, on first use, into a name-keyed map through
 * initAttr; every later lookup, insert or removal works on that map, not the list. Code generators
 * read attributes from it, with or without defaults, and resolve the tag's handler class and
 * setter types through tag library metadata. For cfmail, most attributes are moved out of the map
 * and cached for descendants, and prepareRuntimeAttrValidation records the remaining attribute
 * names for checks at run time.
 */
package coldfusion.compiler;

import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.osgi.scanner.ModulesCodeScannerValidator;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.OrderedCaseInsensitiveHashtable;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

public abstract class TagNode extends StatementNode
{
	/**
	 * Parsed attribute expressions as written; read only by initAttr and getAttributeKeyNode.
	 */
	ASTexprlist attrList;

	/**
	 * Null until initAttr builds it from attrList.
	 */
	Hashtable attrMap;

	/** This is set our hardcoded or scripting syntax to its respective start token */
	Token tagName;
	String tagVar;
	boolean runtimeValidation;
	boolean calledFromScript;

	// Attributes by which we need to switch:
	String switchAttrList;	// comma separated, lower case
	String switchAttrName;

	public TagNode(int id)
	{
		super(id);
	}

	void setTagName(Token name)
	{
		tagName = name;
	}

	void setTagName(String name)
	{
		// Works on a copy so that changing the image does not rename the shared start token; the
		// copy keeps that token's line and column for error messages.
		if (tagName != null) {
            tagName = TokenUtil.copyToken(tagName);
        } else {
            tagName = TokenUtil.copyToken(getStartToken());
        }
		tagName.image = name;
	}

	String getPrefix()
	{
		// For "x:mail" this returns "x"; a name without a colon has no prefix and yields null.
		int colon = tagName.image.indexOf(':');

		if (colon != -1)
			return tagName.image.substring(0, colon);
		else
			return null;
	}

	public String getTagName()
	{
		if (tagName != null) return tagName.image;
		else return null;
	}

	String getTagVar()
	{
		return tagVar;
	}

	void setAttrList(ASTexprlist e)
	{
		attrList = e;
		e.jjtSetParent(this);
	}

	void initAttr() throws ParseException
	{
		// Built only once, so an attribute list set after the first access is never merged into
		// the map; with no list the map stays empty.
		if (attrMap == null) {
			attrMap = new OrderedCaseInsensitiveHashtable();
			if (attrList != null)
				attrList.populateMap(attrMap);
		}
	}

	/** called by code generators, to get an argument, if it is not
	 * set, its an error */
	ExprNode getRequiredAttrNode(String attr) 
	throws ParseException
	{
		ExprNode node;

		// An entry holding a non-expression node counts as missing here, since getAttrNode returns
		// null for it.
		node = getAttrNode(attr);
		if (node != null) return node;
		throw new RequiredAttributeException(tagName, attr);
	}
	
	void putAttrNode(String name, ExprNode node) throws ParseException
	{
	    initAttr();
	    attrMap.put(name, node);
	}

	public ExprNode getAttrNode(String attrName) throws ParseException
	{
		initAttr();
		Object value = attrMap.get(attrName);
		// setNamedAttribute can store any Node, so values are filtered to expressions here.
		if (value instanceof ExprNode)
			return (ExprNode)value;
		else
			return null;
	}

	public Node getNamedAttribute(String key) {
	    initAttr();
	    Object value = attrMap.get(key);
	    if (value instanceof Node)
	        return (Node)value;
	    else
	        return null;
	}

	public void setNamedAttribute(String key, Node value) {
        initAttr();
        attrMap.put(key, value);
    }

	/** called by code generators, to get an argument, if it is not
	 * set, a literal with the default value is returned */
	ExprNode getAttrNode(String attr, String defaultVal) 
	throws ParseException
	{
		ExprNode n = getAttrNode(attr);
		if (n == null) {
            // The default literal is not stored in the map, so each call creates a new one, with
            // this node as its parent.
            n = new ASTliteral(defaultVal, this);
        }
		return n;
	}

	public void removeAttrNode(String attrName) throws ParseException{
	    initAttr();
	    attrMap.remove(attrName);
	}

	/** get the attributes in an enumeration */
	public Enumeration getAttrNames() throws ParseException
	{
		initAttr();
		return attrMap.keys();
	}

	/** An end tag exists iff it has children nodes */
	boolean hasEndTag()
	{
		return (children != null && children.length > 0);
	}


	/** get the tag class for the tag */
	Class getTagClass(TagInfo tagInfo)
		throws
			TagClassNotFoundException
	{
		JRunTagLibraryInfo tld;
		tld = (JRunTagLibraryInfo) tagInfo.getTagLibrary();
		// let the taglib find it
		try {
            // When the class cannot be loaded, the lower-cased tag name is checked against the
            // module table, with any name starting "exchange" looked up as "exchange" (for example
            // "exchangecalendar"). A registered module that is not installed gives
            // ModuleNotAvailableException; otherwise, as for any other failure,
            // TagClassNotFoundException wraps the cause.
            return JRunTagLibraryInfo.getTagClass(tagInfo);
		}
        catch(ClassNotFoundException cnfe) {
            String tagName = tagInfo.getTagName().toLowerCase();
            if (tagName.startsWith("exchange")) {
                tagName = "exchange";
            }
            String moduleName = (String) ModulesCodeScannerValidator.tags
                    .get(tagName.toLowerCase());
            if (moduleName != null && moduleName.length() > 0) {
                if (!FelixUtil.installed(moduleName,null)) {
                    throw new ServiceFactory.ModuleNotAvailableException(moduleName);
                }
            }                
            throw new TagClassNotFoundException(cnfe, tagInfo);
        }
		catch (Exception ex)
		{
			throw new TagClassNotFoundException(ex, tagInfo);
		}
	}

	Class getAttributeClass(TagInfo tagInfo, String attrName, Class handlerClass)
		throws
			ParseException
	{
		Method method;
		Class[] types;

		// Looks for a one-argument method named "set" plus the attribute name, e.g. "setname" for
		// "name"; its single parameter type is the attribute's type.
		method = ASTruntimeCall.findMethod(handlerClass, "set" + attrName, 1);
		types = method.getParameterTypes();
		if (types.length == 1) return types[0];
		throw new TagAttributeNotFoundException(tagInfo, attrName);
	}

	TagAttributeInfo getAttributeInfo(
		TagInfo tagInfo,
		String attrName)
		throws
			TagAttributeNotFoundException
	{
		int i;
		TagAttributeInfo[] attrs;

		attrs = tagInfo.getAttributes();
		// Names are matched ignoring case, and the first match wins; a tag with no attribute array
		// always ends in the exception.
		for (i = 0; attrs != null && i < attrs.length; i++) {
			if (attrs[i].getName().equalsIgnoreCase(attrName))
				return attrs[i];
		}
		throw new TagAttributeNotFoundException(tagInfo, attrName);
	}

	@Override
    public abstract void accept(JJTreeVisitor v) throws ParseException;

	static public class IllegalRuntimeAttributeException
	extends ParseException
	{
        public String attribute;
		IllegalRuntimeAttributeException(Token t, String a)
		{
			super(t);
			attribute = a;
		}
	}
	static public class InvalidAttributeValueException
	extends ParseException
	{
        public String attribute;
		/**
		 * Used when the constructor receives no tag description.
		 */
		public String strTag = "cfcomponent tag";
		InvalidAttributeValueException(String a, String t)
		{
			attribute = a;
			if(t != null)
				strTag = t;
		}
	}

    /**
     * Only the direct parent is checked, compared by tag name ignoring case; a parent that is not
     * a tag gives false.
     */
    public boolean hasParent(String parent){
        Node parentNode = jjtGetParent();
        if (parentNode instanceof TagNode) {
            TagNode parentTag = (TagNode)parentNode;
            return parent.equalsIgnoreCase(parentTag.getTagName());
        }else
            return false;
    }

	
	JSTTagInfo templateInfo = null;
	TagInfo tagInfo = null;
	int tagCount;
	int slot;
	private boolean isEmpty;
	
	Class tagClass;
	public boolean isEmpty()
	{
		return isEmpty;
	}
    public boolean isCalledFromScript() {
        return calledFromScript;
    }
   public void setCalledFromScript(boolean calledFromScript) {
        this.calledFromScript = calledFromScript;
    }
	void setEmpty()
	{
		isEmpty = true;
	}
	Class getTagClass()
	{
		return tagClass;
	}

    private Map distributedAttrs = null;
    
    /* Some attributes are distributed to its descendants and should be removed from
     * current node's attribute list. The distributed node list is cached to avoid
     * attribute removal more than once at code gen phase
     */
    Map distributeAttributes() throws ParseException
    { 
    	// A null result, meaning nothing was distributed, is not seen as cached, so the scan runs
    	// again on the next call.
    	if(distributedAttrs != null)
    		return distributedAttrs;
    	Hashtable result = null;
    	Enumeration attrNames = getAttrNames();
        while(attrNames.hasMoreElements()){
        	try{
        		String nextName = attrNames.nextElement().toString();
        		if(shouldDistribute(nextName)){
        			if(result == null)
        				result = new Hashtable();
        			// The node is saved before removal so that descendants still receive it while
        			// this tag's own attribute map no longer holds it.
        			result.put(nextName, getAttrNode(nextName));
        			removeAttrNode(nextName);
        		}
        	} catch(NoSuchElementException ex){
        		throw new CompilerInternalException(ex);
        	}
        }
        distributedAttrs = result;
        return result;
    }
    
    private boolean shouldDistribute(String attrName){
    	// For cfmail, every attribute except query, startRow, maxRows, group, groupCaseSensitive
    	// and attributecollection is distributed: with "to" and "query", only "to" moves. Other
    	// tags distribute nothing.
    	if(getTagName().equalsIgnoreCase("cfmail"))
    		return !(attrName.equalsIgnoreCase("query")
    				|| attrName.equalsIgnoreCase("startRow")
    				|| attrName.equalsIgnoreCase("maxRows")
    				|| attrName.equalsIgnoreCase("group")
    				|| attrName.equalsIgnoreCase("groupCaseSensitive")
    				|| attrName.equalsIgnoreCase("attributecollection") );
    	return false;
    }
    
    public void prepareRuntimeAttrValidation(String switchAttrName) throws ParseException{
    	// Attributes "To" and "From" give "to,from", with commas only between names.
    	StringBuffer attrList = new StringBuffer();
		Enumeration attrNames = getAttrNames();
        while(attrNames.hasMoreElements()) {
			attrList.append(attrNames.nextElement().toString().toLowerCase());
			if(attrNames.hasMoreElements())
				attrList.append(",");
		}
		switchAttrList = attrList.toString();
		this.switchAttrName = switchAttrName;
		runtimeValidation = true;
    }
    
    public ParseException setStartLocation(ParseException pex){
    	// Errors with no token, or pointing at the statement's start token, are moved to the tag
    	// name token; the same exception is returned so callers can throw it.
    	Token tErr = pex._getErrorToken();
    	if(tErr == null || tErr == getStartToken())
    		pex.setStartToken(tagName);
    	return pex;
    }
    public boolean containsArgumentsAttr(){
    	initAttr();    	
    	// Only the exact lower-case key is tested here.
    	if(attrMap.containsKey("attributecollection"))
    		return true;
    	return false;
    }
    boolean isDistributedTag(){
    	if("cfmail".equalsIgnoreCase(getTagName()))
    		return true;
    	return false;
    }
    
    public ASTtagAttribute getAttributeKeyNode( String attributeName ) {
    	// Searches the original attribute list rather than the map, so the attribute's own node is
    	// returned; the first name match, ignoring case, wins, and null means not found.
    	if(attrList == null)
    		return null;
    	List<Node> children = attrList.getAllChildren();
    	if(children == null)
    		return null;
    	
    	for(Node child : children){
    		if((child instanceof ASTtagAttribute) && ((ASTtagAttribute) child).getName().equalsIgnoreCase(attributeName)){
    			return (ASTtagAttribute) child;
    		}
    	}
    	return null;
    }

}

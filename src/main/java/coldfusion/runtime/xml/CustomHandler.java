/*
 * Routes XML serialization and deserialization through an application's custom serializer
 * component when one is configured, and otherwise hands the value to the registry's default
 * handler for its type. getSerializerProxy finds that serializer in the current application's
 * settings and caches the wrapper there. Before calling the serializer, serialize and deserialize
 * record the value in the FusionContext's current-serialized-data slot and restore the previous
 * value afterwards. isDifferentObjectToBeSerialized compares against that slot, so a nested call
 * for the same value goes to the default handlers instead of re-entering the custom serializer.
 * When no useful Java type is declared, deserialize picks a default handler by inspecting the XML
 * text.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.provider.SerializerProxyWrapper;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class CustomHandler extends AbstractHandler
{
    public CustomHandler(Registry registry)
    {
        super(registry);
    }


    /**
     * True only when a custom serializer is configured and obj is not the value already being
     * custom-serialized; the second test sends a re-entrant call for the same object to the
     * default handlers.
     */
    public boolean canSerialize(Object obj)
    {
        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        if (null != serializerProxy && isDifferentObjectToBeSerialized(obj)) {
            return true;
        }
        return false;
    }


    public void serialize(XMLGenerator generator, Object obj, boolean useCustomSerializer) throws SerializationException
    {
        // The previous slot value is saved and put back in finally, so nested serializations of
        // different objects each restore their caller's value, even on failure.
        if (useCustomSerializer) {
            SerializerProxyWrapper serializerProxy = getSerializerProxy();
            FusionContext context = FusionContext.getCurrent();
            Object oldData = context.getCurrentSerializedData();
            String result = null;
            try {
                context.setCurrentSerializedData(obj);
                result = serializerProxy.serialize(obj, "XML");
            } catch (Throwable e) {
                throw new SerializationException(e.getMessage());
            } finally {
                context.setCurrentSerializedData(oldData);
            }
            // The serializer's string is added as text content, not parsed into child elements.
            generator.addText(result);
        } else {
            // With the custom path off, the registry's default handler for obj does the work, and
            // the flag is passed on unchanged.
            Handler defaultSerializer = registry.getDefaultSerializer(obj);
            defaultSerializer.serialize(generator, obj, useCustomSerializer);
        }
    }


    /**
     * Reports the default handler's type name even when the custom serializer would write the
     * value.
     */
    public String getType(Object obj)
    {
        return registry.getDefaultSerializer(obj).getType(obj);
    }


    /**
     * The type argument is ignored: any type name is accepted as long as a custom serializer is
     * configured.
     */
    public boolean canDeSerialize(String type)
    {
        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        if (null != serializerProxy) {
            return true;
        }
        return false;
    }


    public Object deserialize(XMLReader reader, Class datatype, boolean useCustomSerializer) throws XMLParseException
    {
        // The reader's current node, as XML text, is both what gets compared with the slot and
        // what is handed to the serializer.
        String xmlStr = reader.getCurrentNodeStr();

        if (useCustomSerializer && isDifferentObjectToBeSerialized(xmlStr)) {
            SerializerProxyWrapper serializerProxy = getSerializerProxy();
            FusionContext context = FusionContext.getCurrent();
            Object oldData = context.getCurrentSerializedData();
            // A null datatype reaches the serializer as an empty class name.
            String className = (datatype != null) ? datatype.getName() : "";
            Object deserializedResult = null;
            try {
                context.setCurrentSerializedData(xmlStr);
                deserializedResult = serializerProxy.deserialize(xmlStr, "XML", className);
            } catch (Throwable e) {
                throw new XMLParseException(RB.getString(this, "Handler.GeneralMessage"), e);
            } finally {
                context.setCurrentSerializedData(oldData);
            }
            // The reader position is updated only after the serializer succeeds; on failure the
            // exception is thrown before this line runs.
            updateReaderPos(reader, xmlStr);
            return deserializedResult;
        } else {
            // Picks a default deserializer by declared type, or by the XML itself when the type
            // gives nothing to go on.
            String type = getType(datatype, xmlStr);

            Handler deserializer = registry.getDefaultDeserializer(type);
            return deserializer.deserialize(reader, datatype, useCustomSerializer);
        }
    }


    /**
     * Maps a declared Java type to a handler type name; null or Object says nothing, so the XML is
     * inspected instead. The checks run in order, so byte[] becomes BINARY before the general
     * array test could call it ARRAY, and a class matching none of them yields null, which is
     * passed to the registry as is.
     */
    private static String getType(Class type, String xml)
    {
        if (null != type && !Object.class.equals(type)) {

            if (Map.class.isAssignableFrom(type)) {
                return "STRUCT";
            } else if (QueryBean.class.isAssignableFrom(type) || DocumentQueryBean.class.isAssignableFrom(type)) {
                return "QUERY";
            } else if (CFComponentSkeleton.class.isAssignableFrom(type)) {
                return "COMPONENT";
            } else if (Number.class.isAssignableFrom(type)) {
                return "NUMBER";
            } else if (Boolean.class.isAssignableFrom(type)) {
                return "BOOLEAN";
            } else if (Date.class.isAssignableFrom(type)
                    || Calendar.class.isAssignableFrom(type) ) {
                return "DATE";
            } else if (type == byte[].class) {
                return "BINARY";
            } else if (type.isArray()) {
                return "ARRAY";
            } else if (Document.class.equals(type)) {
                return "DOCUMENT";
            } else {
                return null;
            }
        } else {
            return getTypeFromXML(xml);
        }
    }


    /**
     * Parses the text as XML and names the type from the root element, ignoring case: <Struct>
     * gives STRUCT and <foo> gives DOCUMENT. The node name includes any prefix, so <x:struct>
     * becomes X:STRUCT and falls through to DOCUMENT.
     */
    private static String getTypeFromXML(String xml)
    {
        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            InputSource is = new InputSource(new StringReader(xml));
            Document doc = builder.parse(is);
            // The root element decides, whatever comments or processing instructions come first.
            String localName = doc.getDocumentElement().getNodeName();
            if (localName == null) {
                return "DOCUMENT";
            }
            localName = localName.toUpperCase();
            if ("STRUCT".equals(localName)) {
                return "STRUCT";
            } else if ("QUERY".equals(localName)) {
                return "QUERY";
            } else if ("COMPONENT".equals(localName)) {
                return "COMPONENT";
            } else if ("ARRAY".equals(localName)) {
                return "ARRAY";
            } else {
                return "DOCUMENT";
            }
        } catch (Exception e) {
            // Text that is not well-formed XML, such as 42 or a date string, is tried against the
            // number, boolean and date casts in that order. The first cast that succeeds names the
            // type, and STRING is the last resort.
            try {
                Cast._double(xml, false, false);
                return "NUMBER";
            } catch (Exception e1) {
                try {
                    Cast._boolean(xml);
                    return "BOOLEAN";
                } catch (Exception e2) {
                    try {
                        Cast._Date(xml);
                        return "DATE";
                    } catch (Exception e3) {
                        return "STRING";
                    }
                }
            }
        }
    }


    /**
     * A cached wrapper under CustomSerializerInstance wins; otherwise the component name under
     * CustomSerializer is resolved, wrapped and stored back so later calls reuse it. Returns null
     * when there is no application scope, no settings map, no configured name, or resolution
     * fails.
     */
    public SerializerProxyWrapper getSerializerProxy()
    {
        ApplicationScope appScope =
                ApplicationScopeTracker.getApplicationScope(
                        FusionContext.getCurrent().getApplicationName()
                );
        if (appScope != null) {
            Map appSettings = appScope.getApplicationSettingsMap();
            if (appSettings != null) {
                SerializerProxyWrapper serializerProxyWrapper = (SerializerProxyWrapper) appSettings.get("CustomSerializerInstance");
                if (null != serializerProxyWrapper) {
                    return serializerProxyWrapper;
                }
                String serializer = (String) appSettings.get("CustomSerializer");
                if (null != serializer) {
                    try {
                        SerializerProxyWrapper serializerProxy = new SerializerProxyWrapper(
                                TemplateProxyFactory.resolveName(serializer, FusionContext.getCurrent().pageContext)
                        );
                        appSettings.put("CustomSerializerInstance", serializerProxy);
                        return serializerProxy;
                    } catch (Throwable e) {
                        logger.error(e);
                        return null;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns false only when the slot holds a value equal to obj; an empty slot or a different
     * value means obj is not the one currently in progress.
     */
    public boolean isDifferentObjectToBeSerialized(Object obj)
    {
        Object currentSerializedData = FusionContext.getCurrent().getCurrentSerializedData();
        if (null != currentSerializedData
                && (null == currentSerializedData || false != currentSerializedData.equals(obj))) {
            return false;
        }
        return true;
    }


    /**
     * Unlike deserialize, this compares the reader's entire XML document with the slot, not its
     * current node.
     */
    public boolean canDeserializeUsingCustomSerializer(XMLReader reader, boolean useCustomSerializer)
    {
        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        if (useCustomSerializer && null != serializerProxy && isDifferentObjectToBeSerialized(reader.getXML())) {
            return true;
        }
        return false;
    }
}

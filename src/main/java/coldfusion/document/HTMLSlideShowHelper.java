package coldfusion.document;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class HTMLSlideShowHelper
{

	String scriptSrc = null;
	
	public HTMLSlideShowHelper() {
		try {
			scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
		} catch (Exception e) {
		
		}
		
		// When the runtime service gives no script location, or getting it throws, the default
		// script folder is used under the current request's context path, or with no prefix
		// outside a request.
		if (scriptSrc == null || scriptSrc.trim().length() == 0) {
			scriptSrc = "/cf_scripts/scripts/";
			
			String contextRoot = "";
			if (FusionContext.getCurrent() != null) {
				HttpServletRequest req = (FusionContext.getCurrent()).getRequest();
				if (req != null) {
					contextRoot = req.getContextPath();
				}
			}
			
			scriptSrc = contextRoot + scriptSrc;
		}
		// Every URL in html1 appends a relative path straight after scriptSrc, so it must end in a
		// slash.
		if (!scriptSrc.endsWith("/")) {
			scriptSrc = scriptSrc + "/";			
		}
		
		// html1 ends inside an open src attribute; build() closes it with uriprefix followed by
		// html2, which begins with "cfslideshow.js".
		html1 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n"
	        + "<html>\n"
	        + "\t<head><script type=\"text/javascript\">_cf_loadingtexthtml=\"<img alt=' ' src='"+scriptSrc+"ajax/resources/cf/images/loading.gif'/>\";\n"
			+ "_cf_contextpath=\"\";\n"
			+ "_cf_ajaxscriptsrc=\""+scriptSrc+"ajax\";\n"
			+ "_cf_jsonprefix='//';\n"
			+ "</script><script type=\"text/javascript\" src=\""+scriptSrc+"ajax/messages/cfmessage.js\"></script>\n"
			+ "<script type=\"text/javascript\" src=\""+scriptSrc+"ajax/package/cfajax.js\"></script>\n"
			+ "<script type=\"text/javascript\" src=\""+scriptSrc+"ajax/yui/yahoo-dom-event/yahoo-dom-event.js\"></script>\n"
			+ "<script type=\"text/javascript\" src=\""+scriptSrc+"ajax/yui/animation/animation-min.js\"></script>\n"
			+ "<script type=\"text/javascript\" src=\""+scriptSrc+"ajax/ext/ext-all.js\"></script>\n"
			+ "\n"
			+ "<script type=\"text/javascript\" src=\""+scriptSrc+"ajax/package/cflayout.js\"></script>\n"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\""+scriptSrc+"ajax/resources/ext/css/ext-all.css\" />\n"
			+ "\n"
			+ "\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
			+ "\t\t<script type=\"text/javascript\" language=\"JavaScript\" src=\"";
	}

	/*
	 * Writes the slide list into the given JS file and returns the slideshow page HTML.
	 * 
	 * param 1 = slidefiles -- 		paths of the slide files; only their names are used
	 * param 2 = jsfile -- 			JS file containing the collectSlides marker
	 * param 3 = uriprefix -- 		prefix prepended to each slide name and to the script location
	 */
	public String build(ArrayList<String> slidefiles, String jsfile, String uriprefix)
	{
		// The JS file is rewritten before the HTML is returned, so a failed write throws and no
		// page is produced.
		modifyJSFile(slidefiles, jsfile, uriprefix);
		return html1 + uriprefix + html2;
	}

	/**
	 * Replaces the marker line in jsfile with a collectSlides() function listing each slide as
	 * uriprefix plus its file name. For example, with prefix "s/" and ["/a/Tulips.jpg"] the body
	 * holds slides[0] = "s/Tulips.jpg". Only the first marker is replaced, and the file is
	 * rewritten in place.
	 */
	private static void modifyJSFile(ArrayList<String> slidefiles, String jsfile, String uriprefix)
	{
		File jsfileobj = VFSFileFactory.getFileObject(jsfile);
		
		// Checked up front so a missing file raises JSFileNotFoundException rather than a read
		// failure.
		if (!jsfileobj.exists())
			throw new JSFileNotFoundException();
		
		StringBuilder contents = readContents(jsfileobj);

		String matchword = "// Start coldfusion collectSlides";
		
		/*
			function collectSlides()
			{
				var slides = new Array();
				slides[0] = "<uriprefix>Tulips.jpg";
				slides[1] = "<uriprefix>Koala.jpg";
				slides[2] = "<uriprefix>Desert.jpg";

				return slides;
			}
		
		 */
		StringBuilder replacetext = new StringBuilder("function collectSlides()\n")
		.append("{\n")
		.append("\tvar slides = new Array();\n");
	
		// Only the last path element is kept, so two slides with the same name in different
		// folders give the same URL. Names and prefix go in unescaped, so a double quote in either
		// breaks the generated script.
		for (int i=0; i<slidefiles.size(); i++)
			replacetext.append("\tslides[").append(i).append("] = \"").append(uriprefix).append(new File(slidefiles.get(i)).getName()).append("\";\n");
		
		replacetext.append("\n")
		.append("\treturn slides;\n")
		.append("}\n");
		
		// indexOf gives -1 when the marker is absent. replace(-1, ...) then throws
		// StringIndexOutOfBoundsException, so the marker must be present.
		int startindex = contents.indexOf(matchword);
		int endindex = startindex + matchword.length();
		
		contents.replace(startindex, endindex, replacetext.toString());
		
		writeContents(jsfileobj, contents);
		
	}
	
	/** @param aFile is a file which already exists and can be read. */
	private static StringBuilder readContents(File aFile)
	{
		// Each line is rejoined with the platform line separator, so the rewritten file ends with
		// a separator and uses it throughout whatever endings it had before.
		StringBuilder contents = new StringBuilder();
		    
		// declared here only to make visible to finally clause
		BufferedReader input = null;
		try
		{
			// use buffering, reading one line at a time FileReader always
			// assumes default encoding is OK!
			input = new BufferedReader(new FileReader(aFile));
			String line = null; // not declared within while loop

			/*
			* readLine is a bit quirky : it returns the content of a line MINUS
			* the newline. It returns null only for the END of the stream. It
			* returns an empty String if two newlines appear in a row.
			*/
			String linesep = System.getProperty("line.separator");
			while ((line = input.readLine()) != null)
			{
				contents.append(line);
				contents.append(linesep);
			}
		}
		catch (Exception e)
		{
			throw new BuildHTMLSlideShowException(e);
		}
		finally
		{
			// An exception thrown while closing replaces any exception already propagating from
			// the read.
			try
			{
				if (input != null)
				{
					// close both "input" and its underlying FileReader
					input.close();
				}
			}
			catch (Exception ex)
			{
				throw new BuildHTMLSlideShowException(ex);
			}
		}
		
		return contents;
	}
	  
	/**
	* Write the given content to the file, replacing what was there.
	*
	* @throws BuildHTMLSlideShowException if the file cannot be written.
	*/
	private static StringBuilder writeContents(File aFile, StringBuilder contents)
	{	  
		try 
		{
			// FileWriter truncates the file on opening, so a failure during the write leaves it
			// partly written.
			BufferedWriter output = new BufferedWriter(new FileWriter(aFile));
			try
			{
				output.write(contents.toString());
			}
			finally
			{
				output.close();
			}
		} catch (Exception e)
		{
			throw new BuildHTMLSlideShowException(e);
		}
		
		return contents;
	}

	private String html1;
	/**
	 * Shared by every instance. The element ids and the layout names must match each other, and
	 * the onLoad startup() call and the navigation links depend on functions supplied by
	 * cfslideshow.js.
	 */
	private static String html2 = "cfslideshow.js\" >\n"
			+ "\t\t</script>\n"
			+ "\t\n"
			+ "<script type=\"text/javascript\">\n"
			+ "\tColdFusion.Ajax.importTag('CFLAYOUT-BORDER');\n"
			+ "\n"
			+ "</script>\n"
			+ "\n"
			+ "\t<script type=\"text/javascript\">\n"
			+ "\t\tvar _cf_layout_init_1215425095469=function()\n"
			+ "\t\t{\n"
			+ "\t\t\t\n"
			+ "\t\t\t\n"
			+ "\t\t\tvar cf_layout1215425095465_north = new Ext.Panel({region:'north'\n"
			+ "\t\t\t, contentEl:'cf_layoutarea1215425095466', split: false\n"
			+ "\t\t\t, height: 30\n"
			+ "\t\t\t, autoScroll: true\n"
			+ "\t\t\t, hideWhenEmpty: true\n"
			+ "\t\t\t});\n"
			+ "\t\t\tvar cf_layout1215425095465_center = new Ext.Panel({region:'center'\n"
			+ "\t\t\t, contentEl:'cf_layoutarea1215425095467', split: false\n"
			+ "\t\t\t, autoScroll: true\n"
			+ "\t\t\t, hideWhenEmpty: true\n"
			+ "\t\t\t});\n"
			+ "\t\t\tvar cf_layout1215425095465_south = new Ext.Panel({region:'south'\n"
			+ "\t\t\t, contentEl:'cf_layoutarea1215425095468', split: false\n"
			+ "\t\t\t, height: 50\n"
			+ "\t\t\t, autoScroll: true\n"
			+ "\t\t\t, hideWhenEmpty: true\n"
			+ "\t\t\t});\n"
			+ "\t\t\t\n"
			+ "\t\t\t\n"
			+ "\t\t\t\n"
			+ "\t\t\t\n"
			+ "\t\t\tvar _cf_cf_layout1215425095465layout = new Ext.Viewport({layout:'border',items:[cf_layout1215425095465_north,cf_layout1215425095465_center,cf_layout1215425095465_south]});\n"
			+ "\t\t\tColdFusion.objectCache[\"cf_layout1215425095465\"] = _cf_cf_layout1215425095465layout;\n"
			+ "\t\t};ColdFusion.Event.registerOnLoad(_cf_layout_init_1215425095469);\n"
			+ "\t</script>\n"
			+ "\t</head>\n"
			+ "\t<body onLoad=\"startup();\">\n"
			+ "\n"
			+ "<div  id=\"cf_layout1215425095465\" class=\"container\" style=\"position:relative;\">\n"
			+ "\t\n"
			+ "\t\n"
			+ "\n"
			+ "<div  id=\"cf_layoutarea1215425095466\" class=\"x-hidden\">\n"
			+ "\t\t\n"
			+ "\t\t\n"
			+ "\n"
			+ "<div style='background-color:#999999; color:#FFCC33' id=\"div1\"></div>\n"
			+ "\n"
			+ "\n"
			+ "\t </div>\n"
			+ "<div  id=\"cf_layoutarea1215425095467\" class=\"x-hidden\">\n"
			+ "\t\t\n"
			+ "\t\t\n"
			+ "\n"
			+ "<iframe id=\"iframe\" src=\"\" frameborder=\"0\" ></iframe>\n"
			+ "\n"
			+ "\n"
			+ "\t </div>\n"
			+ "<div  id=\"cf_layoutarea1215425095468\" class=\"x-hidden\">\n"
			+ "\t\t\n"
			+ "\t\t\n"
			+ "\n"
			+ "<div style='background-color:#999999; color:#FFCC33' id=\"div2\"></div>\n"
			+ "\n"
			+ "\t </div>\n"
			+ "\n"
			+ "   <div align=\"right\"> <a href=\"javascript:showfirst()\">First</a>"
			+ "    "
			+ "<a href=\"javascript:showprevious()\">Prev</a>         "
			+ "<a href=\"javascript:shownext()\">Next</a>    "
			+ "<a href=\"javascript:showlast()\">Last</a>"
			+ "    "
			+ "</div> </div>\n"
			+ "</body>\n"
			+ "</html>";

	public static class JSFileNotFoundException extends ApplicationException{}
	/**
	 * Wraps any I/O failure while reading or writing the JS file.
	 */
	public static class BuildHTMLSlideShowException extends ApplicationException
	{
		public BuildHTMLSlideShowException(Throwable e)
		{
			super(e);
		}
	}



}

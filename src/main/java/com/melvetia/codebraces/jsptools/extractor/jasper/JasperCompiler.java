/*
 * Parses a JSP file with Jasper into its node tree without generating any Java, then renders that
 * tree as marked-up text. execute builds the options, a servlet context over the URI root, a
 * compilation context and a class loader, then runs ParserController.parse and returns the root
 * node. printNodes walks the nodes depth first, and renderNodeToHtml writes each one: custom tags
 * become prefixed tags or @{...}@ markers that carry their hash code, and getTag maps that code
 * back to the node through a static registry. The static fields tagRegistry and insideScript are
 * shared by every instance, and insideScript carries script state from one text node to the next,
 * so nodes must be rendered in document order.
 */
package com.melvetia.codebraces.jsptools.extractor.jasper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;
import org.apache.jasper.Options;
import org.apache.jasper.compiler.BeanRepository;
import org.apache.jasper.compiler.Compiler;
import org.apache.jasper.compiler.ErrorDispatcher;
import org.apache.jasper.compiler.JspConfig;
import org.apache.jasper.compiler.JspRuntimeContext;
import org.apache.jasper.compiler.Node;
import org.apache.jasper.compiler.PageInfo;
import org.apache.jasper.compiler.ParserController;
import org.apache.jasper.compiler.TagPluginManager;
import org.apache.jasper.compiler.TldLocationsCache;
import org.apache.jasper.servlet.JspCServletContext;
import org.apache.tools.ant.AntClassLoader;

public class JasperCompiler extends Compiler {

    /**
     * Maps a node's hashCode, as a decimal string, to the tag that was written with it, so the
     * hashcode attribute in the output can be turned back into the node.
     */
    private static Map<String, Node.CustomTag> tagRegistry = new HashMap<String, Node.CustomTag>();

    /**
     * True when assertions are disabled for this class, so the AssertionError checks below run
     * only when assertions are enabled.
     */
    private static boolean assertionsOff = !JasperCompiler.class.desiredAssertionStatus();
    /**
     * Set while text inside a script element that has not closed yet is being rendered; it carries
     * over between successive text nodes.
     */
    private static boolean insideScript = false;


    /**
     * Has an empty body, so any call to generateClass produces no class.
     */
    @Override
    protected void generateClass(String[] smap) throws Exception {
        //void
    }

    /**
     * Built lazily on first call from the compilation context's class loader and JSP path, so ctxt
     * must already be set by init.
     */
    @Override
    public PageInfo getPageInfo() {
        if (this.pageInfo == null) {
            this.pageInfo = new PageInfo(new BeanRepository(ctxt.getClassLoader(), getErrorDispatcher()), this.ctxt.getJspFile());
        }
        return this.pageInfo;
    }

    /**
     * Created once on first call and reused afterwards, including by getPageInfo.
     */
    public ErrorDispatcher getErrorDispatcher() {
        if (this.errDispatcher == null) {
            this.errDispatcher = new ErrorDispatcher(false);
        }
        return this.errDispatcher;
    }

    /**
     * Options given to Jasper that answer only what parsing asks for; every other getter throws
     * NotImplementedException, so any Jasper code path that reaches one of them fails there.
     */
    private static class CustomOptions implements Options {
        private JspConfig jspConfig;
        private String uriRoot;
        private String classpath;
        private JspCServletContext context;
        private TldLocationsCache tldLocationsCache;

        @Override
        public boolean genStringAsCharArray() {
            throw new NotImplementedException();
        }

        @Override
        public Map getCache() {
            throw new NotImplementedException();
        }

        @Override
        public int getCheckInterval() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getClassDebugInfo() {
            throw new NotImplementedException();
        }

        /**
         * Uses the classpath passed to execute, and falls back to the JVM's java.class.path when
         * that is null.
         */
        @Override
        public String getClassPath() {
            if(classpath != null) {
                return classpath;
            }
            return System.getProperty("java.class.path");
        }

        @Override
        public String getCompiler() {
            throw new NotImplementedException();
        }

        /**
         * Names this class as the compiler class Jasper should use.
         */
        @Override
        public String getCompilerClassName() {
            return JasperCompiler.class.getName();
        }

        @Override
        public String getCompilerSourceVM() {
            throw new NotImplementedException();
        }

        @Override
        public String getCompilerTargetVM() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getDevelopment() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getDisplaySourceFragment() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getErrorOnUseBeanInvalidClassAttribute() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getFork() {
            throw new NotImplementedException();
        }

        @Override
        public String getIeClassId() {
            throw new NotImplementedException();
        }

        @Override
        public String getJavaEncoding() {
            throw new NotImplementedException();
        }

        @Override
        public JspConfig getJspConfig() {
            return jspConfig;
        }

        @Override
        public boolean getKeepGenerated() {
            throw new NotImplementedException();
        }

        @Override
        public boolean getMappedFile() {
            throw new NotImplementedException();
        }

        @Override
        public int getModificationTestInterval() {
            throw new NotImplementedException();
        }

        /**
         * A fixed scratch path; it is only returned as a File and is not created here.
         */
        @Override
        public File getScratchDir() {
            return new File("/tmp/jasper");
        }

        @Override
        public boolean getSendErrorToClient() {
            throw new NotImplementedException();
        }

        @Override
        public TagPluginManager getTagPluginManager() {
            throw new NotImplementedException();
        }

        /**
         * Built on first call from the stored servlet context, so setServletContext must run
         * before the first call.
         */
        @Override
        public TldLocationsCache getTldLocationsCache() {
            if(tldLocationsCache == null) {

                tldLocationsCache = new TldLocationsCache(context);
            }
            return tldLocationsCache;
        }

        @Override
        public boolean getTrimSpaces() {
            throw new NotImplementedException();
        }

        /**
         * Caching is turned off.
         */
        @Override
        public boolean isCaching() {
            return false;
        }

        @Override
        public boolean isPoolingEnabled() {
            throw new NotImplementedException();
        }

        @Override
        public boolean isSmapDumped() {
            throw new NotImplementedException();
        }

        @Override
        public boolean isSmapSuppressed() {
            throw new NotImplementedException();
        }

        @Override
        public boolean isXpoweredBy() {
            throw new NotImplementedException();
        }

        void setJspConfig(JspConfig jspConfig) {
            this.jspConfig = jspConfig;
        }

        public void setUriRoot(String uriRoot) {
            this.uriRoot = uriRoot;
        }

        public String getUriRoot() {
            return this.uriRoot;
        }

        public void setClassPath(String classpath) {
            this.classpath = classpath;
        }

        public void setServletContext(JspCServletContext context) {
            this.context = context;
        }
    }

    /**
     * Parses JSPPath, resolved against uriRoot, and returns the root of the node tree. The order
     * matters: the context class loader is set before JspRuntimeContext is created, init runs
     * before JspConfig is set, and the class loader is built before parse.
     */
    public Node.Root execute(String JSPPath, String classpath, String uriRoot) throws IOException, JasperException {
        CustomOptions options = new CustomOptions();
        options.setClassPath(classpath);
        options.setUriRoot(uriRoot);

        // Backslashes become forward slashes so Windows paths work as JSP URIs.
        JSPPath = JSPPath.replace('\\', '/');

        // The base URL is "file:" plus the root with forward slashes plus a trailing "/"; for
        // example "C:\web" gives "file:C:/web/". Context output goes to System.out.
        JspCServletContext context = new JspCServletContext(new PrintWriter(System.out), new URL("file:" + options.getUriRoot().replace('\\', '/') + '/'));

        options.setServletContext(context);
        // JspRuntimeContext casts the context class loader to URLClassLoader; initClassLoader
        // replaces this one.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], this.getClass().getClassLoader()));
        JspRuntimeContext runtimeContext = new JspRuntimeContext(context, options);
        JspCompilationContext jCompCtxt = new JspCompilationContext(JSPPath, false, options, context, null, runtimeContext);
        // Parsing uses a new JasperCompiler bound to jCompCtxt by init, not this instance.
        Compiler c = new JasperCompiler();
        c.init(jCompCtxt, null);
        options.setJspConfig(new JspConfig(context));

        ParserController parserController = new ParserController(jCompCtxt, c);

        // Prints the JSP path to standard output.
        System.out.println(jCompCtxt.getJspFile());

        //INIT: init classloader
        initClassLoader(options, jCompCtxt);

        String jspFile = jCompCtxt.getJspFile();
        // For example, "pages/a.jsp" becomes "/pages/a.jsp", which Jasper finds under the root.
        if (!jspFile.startsWith("/")) { //Relative file names are resolved against the URI root
            jspFile = "/" + jspFile;
        }
        // parse returns the page's top-level nodes; their root is the root of the whole tree.
        Node.Nodes pageNodes = parserController.parse(jspFile);
        return pageNodes.getRoot();
    }

    /**
     * Builds the class loader that parsing uses to find tag classes, from the option classpath,
     * the Ant loader's classpath, WEB-INF/classes, the jars in WEB-INF/lib and the context's real
     * path of "/". It installs the loader as the thread's context loader and on the compilation
     * context, along with the combined classpath string.
     */
    protected void initClassLoader(CustomOptions options, JspCompilationContext context) throws IOException {
        String classPath = options.getClassPath();
        ClassLoader jspTaglibLoader = this.getClass().getClassLoader();
        if (jspTaglibLoader instanceof AntClassLoader) {
            // When this class was loaded by Ant, the Ant classpath entries are appended so tag
            // classes on it can be found.
            classPath += File.pathSeparator + ((AntClassLoader) jspTaglibLoader).getClasspath();
        }
        ArrayList<URL> urls = new ArrayList<URL>();
        // StringTokenizer skips empty entries; for example "a.jar::lib" yields only "a.jar" and
        // "lib".
        StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            String path = tokenizer.nextToken();
            try {
                File libFile = new File(path);
                urls.add(libFile.toURL());
                // For a directory, every entry directly inside it is added as well, without
                // recursion.
                addAllJarsInDir(urls, libFile);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.toString());
            }
        }

        File webappBase = new File(options.getUriRoot());
        if (webappBase.exists()) {
            // A child path starting with "/" still resolves under webappBase here.
            File classes = new File(webappBase, "/WEB-INF/classes");
            try {
                if (classes.exists()) {
                    classPath = classPath + File.pathSeparator
                            + classes.getCanonicalPath();
                    urls.add(classes.getCanonicalFile().toURL());
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.toString());
            }
            File webinfLib = new File(webappBase, "/WEB-INF/lib");
            if (webinfLib.exists() && webinfLib.isDirectory()) {
                String[] libs = webinfLib.list();
                for (String lib : libs) {
                    // A name shorter than five characters cannot hold a base name plus a
                    // four-character extension, so for example ".jar" on its own is skipped.
                    if( lib.length() < 5) 
                        continue;
                    // The last four characters are compared ignoring case, so "X.JAR" counts as a
                    // jar.
                    String ext = lib.substring(lib.length()-4);
                    if(".jar".equalsIgnoreCase(ext)) {
                        try {
                            File libFile = new File(webinfLib, lib);
                            classPath = classPath + File.pathSeparator
                                    + libFile.getAbsolutePath();
                            urls.add(libFile.getAbsoluteFile().toURL());
                        } catch (IOException ioe) {
                            throw new RuntimeException(ioe.toString());
                        }
                    } else if(".tld".equalsIgnoreCase(ext)) {
                        // TLD files found here are only warned about, not added.
                        log.warn( "TLD files should not be placed in "
                                + "/WEB-INF/lib");
                    }
                }
            }
        }


        // Adds the directory the compilation context reports as the real path of "/", so classes
        // under the web root itself can be found.
        urls.add(new File(context.getRealPath("/")).getCanonicalFile().toURL());

        // The parent is this class's own loader, so classes visible here stay visible to the JSP
        // loader.
        URLClassLoader jspLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), this.getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(jspLoader);
        context.setClassLoader(jspLoader);
        context.setClassPath(classPath);
    }

    /**
     * Adds every entry of the directory, files and subdirectories alike, and does nothing when it
     * is not a directory.
     */
    private void addAllJarsInDir(ArrayList<URL> urls, File directory) throws MalformedURLException {
        if (directory.isDirectory()) {
            File [] files = directory.listFiles();
            for(File f : files) {
                urls.add(f.toURL());
            }
        }
    }

    /**
     * Renders nodes in document order: each node's opening form, then its body one level deeper,
     * then a closing form for custom tags only. Apart from the assertion checks, the type checks
     * here do not change the output.
     */
    public static void printNodes(Node.Nodes page, StringBuffer buf, int depth) {
        if (page != null) {
            for (int i = 0; i < page.size(); i++) {
                Node n = page.getNode(i);

                // true selects the opening form of the node.
                renderNodeToHtml(n, buf, depth, i, true);

                if (!(n instanceof Node.TemplateText)) {
                    if (n.getLocalName() != null) {
                    }
                    if (n.getQName() != null) {
                    }
                    if (n.getTaglibAttributes() != null) {
                    }
                    if (n instanceof Node.CustomTag) {
                        Node.CustomTag cn = (Node.CustomTag) n;
                        // With assertions on, a custom tag's parent must be another custom tag,
                        // nothing, or the root.
                        if( cn.getParent() != null && cn.getParent() instanceof Node.CustomTag) {
                        } else if ( (!assertionsOff) && ( cn.getParent() != null ) && ( cn.getParent() != n.getRoot() )) {
                            throw new AssertionError();
                        }

                        if( cn.getVariableInfos() != null ) {
                            for( VariableInfo vi  : cn.getVariableInfos() ) {
                            }
                        }

                    } else if( n instanceof Node.Comment 
                            || n instanceof Node.ELExpression 
                            || n instanceof Node.Expression 
                            || n instanceof Node.IncludeAction
                            || n instanceof Node.PageDirective
                            || n instanceof Node.ScriptingElement
                            || n instanceof Node.TaglibDirective
                            || n instanceof Node.UseBean ) {
                        //Node is handled with renderNodeToHtml
                    } else if (!assertionsOff) {
                        // With assertions on, any other non-text node type stops rendering.
                        throw new AssertionError("Unexpected type of node " + n);
                    }
                }
                // Leaf nodes have a null body, which printNodes skips.
                printNodes(n.getBody(), buf, (depth + 1));

                // Only custom tags get a closing call, because other nodes are written whole by
                // the opening call.
                if (n instanceof Node.CustomTag) {
                    renderNodeToHtml(n, buf, depth, i, false);
                }

            }
        }
    }

    /**
     * d and idx appear only in the markers of named nodes that are not custom tags.
     */
    private static void renderNodeToHtml(Node n, StringBuffer buf, int d, int idx, boolean startNode) {
        if (n instanceof Node.TemplateText) {
            // Text is lowercased, so matching ignores case and the output text is lowercase too.
            String text = n.getText().toLowerCase();
            if (text.contains("<script")) {
                //We may have inline script which is containing some content
                //+ also we may have more content after
                if(!assertionsOff && insideScript) throw new AssertionError();
                // An opening script tag starts script state; with assertions on, it must not
                // already be set.
                insideScript = true;
                // Only the first "<script" is renamed. For example, "<script src=x>var a" becomes
                // "<scriptWrap src=x>" followed by "\n<scriptChunk>var a</scriptChunk>\n". endtag
                // is searched in the renamed text.
                text = text.replaceFirst("<script", "<scriptWrap");
                int endtag = text.indexOf(">");
                // When there is no '>' or the text ends right after it, there is no script body to
                // wrap, so the text goes out whole.
                if( endtag == -1 || endtag+1 == text.length() ) {
                    buf.append(text);
                } else {
                    buf.append(text.substring(0, endtag+1));
                    buf.append("\n<scriptChunk>").append(text.substring(endtag+1)).append("</scriptChunk>\n");
                }

                // A "/>" or "</script>" anywhere in the same text ends script state at once.
                if( text.contains("/>") || text.contains("</script>") ) {
                    insideScript = false;
                }

            } else if( text.contains("</script>") ) {
                // With assertions on, a closing script tag must follow an opening one.
                if(!assertionsOff && !insideScript) throw new AssertionError();
                insideScript = false;
                buf.append(text.replaceFirst("</script", "</scriptWrap"));
            } else if( insideScript ) {
                //Text
                int scriptEnd = text.indexOf("</script>");
                text = text.replaceFirst("</script", "</scriptWrap");
                if( scriptEnd == -1 ) {
                    // Text containing a quote followed by '>' is written as is, and other script
                    // text is wrapped in scriptChunk.
                    if( text.contains("\">") ) buf.append(text);
                    else buf.append("\n<scriptChunk>").append(text).append("</scriptChunk>\n");
                } else {
                    buf.append("\n<scriptChunk>").append(text.substring(0, scriptEnd+1)).append("</scriptChunk>\n");
                    buf.append(text.substring(scriptEnd+1));
                }

            } else {
                //Text
                buf.append(text);
            }
        } else {
            // Non-text nodes with a qualified name become tags or @{...}@ markers.
            if (n.getQName() != null) {
                if (n instanceof Node.CustomTag) {
                    // With text below, a real tag is written, for example "<c_if hashcode='123'>"
                    // and later "</c_if>"; otherwise "@{c_if hashcode='123'" and later "}@".
                    boolean childText = hasTextChildren((Node.CustomTag) n);
                    if (startNode) {
                        if( childText ) buf.append("<").append(((Node.CustomTag) n).getPrefix()).append("_").append(n.getLocalName());
                        else buf.append("@{").append(((Node.CustomTag) n).getPrefix()).append("_").append(n.getLocalName());
                        // The key is the same string written in the hashcode attribute, so
                        // getTag("123") returns this node; a second node with an equal hash code
                        // replaces the first.
                        tagRegistry.put(n.hashCode() + "", (Node.CustomTag) n);
                        buf.append(" hashcode=").append("'").append(n.hashCode()).append("'");
                        if( childText ) buf.append(">");
                    } else {
                        if( childText ) buf.append("</").append(((Node.CustomTag) n).getPrefix()).append("_").append(n.getLocalName()).append(">");
                        else buf.append("}@");
                    }


                } else {
                    // For example, a node with qname "jsp:include" at depth 2 and index 3 gives
                    // "@{jsp:include.2.3}@".
                    buf.append("@{").append(n.getQName()).append(".").append(d).append(".").append(idx).append("}@");
                }
            } else if (n instanceof Node.Comment) {
                // The comment text is written with its original case.
                buf.append("<!-- ").append(n.getText()).append("-->");
            } else if( n instanceof Node.ELExpression ) {
                // EL text is wrapped as #{...}.
                buf.append("#{").append(n.getText()).append("}");
            } else if(!assertionsOff) {
                // With assertions on, a node that has no qname and is neither a comment nor EL
                // stops rendering.
                throw new AssertionError("Unable to print node to HTML because it does not have 'qname'.");
            }
        }
    }

    /**
     * Returns the tag rendered with this hashcode attribute value, or null if none was.
     */
    public static Node.CustomTag getTag(String hashcode) {
        return tagRegistry.get(hashcode);
    }

    /**
     * Returns true at the first TemplateText it finds, searching recursively only through child
     * custom tags; bodies of other child nodes are not searched.
     */
    private static boolean hasTextChildren(Node.CustomTag tag) {
        if( tag.getBody() != null) {
            for( int i=0; i < tag.getBody().size(); i++) {
                Node c = tag.getBody().getNode(i);
                if( c instanceof Node.TemplateText ) {
                    return true;
                } else if( c instanceof Node.CustomTag && hasTextChildren((Node.CustomTag)c)) {
                    return true;
                }
            }
        }

        return false;
    }
}

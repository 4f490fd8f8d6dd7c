package org.obtefen.server.workspace;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.topbraid.core.TB;
import org.topbraid.core.io.IO;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.jenax.model.JenaUtil;
import org.obtefen.server.IRequestListener;
import org.obtefen.server.TBL;
import org.obtefen.server.users.ViewOfLinkedCollectionOfGraphs;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Once there is a user logged in to the server, they exist in this graph.
 *
 */
public class UsersGraph implements IRequestListener
{
    /**
     * This just handles the fact that there is a different keyword and
     * class for users and roles.
     */
    private class UserOrRole
    {
        private final String keyword;
        private final Resource rdfsClass;

        protected UserOrRole(String keyword, Resource rdfsClass)
        {
            this.keyword = keyword;
            this.rdfsClass = rdfsClass;
        }

        /**
         * This resets the item. All statements about it are dropped first, so for a user it also
         * clears any hasRole links.
         */
        Resource addItem(String name)
        {
            Resource item = toResource(keyword, name);
            usersGraph.removeAll(item, null, null);
            usersGraph.add(item, RDF.type, rdfsClass);
            usersGraph.add(item, UsersVocab.name, name, XSDDatatype.XSDstring);
            usersGraph.add(item, UsersVocab.systemName, name,
                    XSDDatatype.XSDstring);
            return item;
        }
    }

    /**
     * Collects the text of role-name and servlet-class elements. Each role-name becomes a server
     * role.
     */
    private final class WebXmlReader extends DefaultHandler{
        boolean collectChars = false;
        StringBuffer buf = null;
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            if (!collectChars)
                return; //ignore
            if (buf == null)
                buf = new StringBuffer();
            buf.append( ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException
        {
            if (collectChars)
            {
                // Text is gathered across characters() calls and cleared after each element, so
                // successive values do not run together.
                String value = buf.toString().trim();
                buf = null;
                collectChars = false;
                if(qName.equals("role-name"))
                {
                    addRole( value);
                }
                else {
                    if ( qName.equals("servlet-class"))
                        checkServletClass(value);
                }
            }
        }

        private void checkServletClass(String value)
        {
            // This only logs, and parsing carries on.
            if("org.eclipse.equinox.servletbridge.BridgeServlet".equals( value))
            {
                Log
                .logError(
                        "org.obtefen.server",
                        "In TopBraid Live 3.3 and greater, web.xml should include\n   <servlet-class>org.obtefen.servletbridge.webapplicationserver.BridgeServlet</servlet-class>\n" +
                        " instead of\n    <servlet-class>org.eclipse.equinox.servletbridge.BridgeServlet</servlet-class>\n This corrects bugs with org.eclipse.equinox.servletbridge.BridgeServlet which may lead to deadlock,\n when shutting down or restarting the Web Application Server or TopBraid Live.",
                        null);
            }
         }

        /**
         * Every external entity, such as a DTD named by web.xml, resolves to empty input, so
         * nothing is fetched while parsing.
         */
        public InputSource resolveEntity ( String publicId, String systemId )
        {
            return new InputSource( new StringReader( "" ));
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
            if (qName.equals("role-name") || qName.equals("servlet-class"))
                collectChars = true;
        }
    }

    /**
     * Every added user also gets the everyone role.
     */
    private final UserOrRole users = new UserOrRole("user", UsersVocab.User){
        @Override
        Resource addItem( String name)
        {
            Resource r = super.addItem( name);
            r.addProperty( UsersVocab.hasRole, UsersVocab.everyone);
            return r;
        }
    };

    private final UserOrRole roles = new UserOrRole("role", UsersVocab.Role);

    private final Map<String, UserOrRole> userOrRole = new ConcurrentHashMap<String, UsersGraph.UserOrRole>()
    {
        {
            put("ROLE", roles);
            put("USER", users);
        }
    };

    private final Model usersGraph;


    private final String baseURI = "http://server.topbraid.org/dynamic/users";
    private final Set<String> serverRoles = new HashSet<String>();
    private final Map<String,Set<String>> activeUsers = new ConcurrentHashMap<String, Set<String>>();
    private final ViewOfLinkedCollectionOfGraphs view;

    /**
     * Sets up the users graph, reads the roles declared in web.xml and
     * registers for incoming requests.
     *
     * @param viewForUsers
     */
    public UsersGraph(ViewOfLinkedCollectionOfGraphs viewForUsers)
    {
        usersGraph = JenaUtil.createDefaultModel( viewForUsers.readWrite());
        this.view = viewForUsers;

        // everyone exists as a role whether or not web.xml declares any.
        usersGraph.add( UsersVocab.everyone, RDF.type, UsersVocab.Role);

        rolesFromWebXML();

        // Persists the roles before any request can add users.
        view.commit();
     
        // Registered last, so no request is handled before the web.xml roles are known.
        TBL.addRequestListener( this);
    }
    
    public Graph getGraph()
    {
        return usersGraph.getGraph();
    }
    
    public boolean isSecurityEnabled()
    {
        // Security is on only when web.xml declared at least one role-name. With no servlet
        // context or no web.xml it stays off.
        return !serverRoles.isEmpty();
    }

    public void receivedRequest( HttpServletRequest r)
    {
        addUser( r);
    }

    public void endReceivedRequest( HttpServletRequest r)
    {
        //nothing
    }

    /**
     * Has this user or role already been seen?
     * @param userOrRole
     * @param name
     * @return true if the user or role already has a type in the graph.
     */
    private boolean preexisting(String userOrRole, String name)
    {
        return usersGraph.contains(toResource( userOrRole, name), RDF.type);
    }

    /**
     * Adds the role names declared in the web application's web.xml.
     */
    private void rolesFromWebXML()
    {
        ServletContext ctxt = TB.getPersonality().getWebApplicationServletContext();
        if(ctxt != null)
        {
            InputStream in = ctxt.getResourceAsStream( "/WEB-INF/web.xml");
        if ( in != null)
        {
            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                SAXParser parser = factory.newSAXParser();
                parser.parse(in, new WebXmlReader());
            }
            catch (Exception e)
            {
                // Roles read before a parse error are kept.
                Log.logError("org.obtefen.server", "Problem reading web.xml.", e);
            }
        }
        }
    }

    /**
     * @param currentRoles
     * @param user
     * @return true if roles are the same as those assigned.
     */
    private boolean sameAsOldRoles( Set<String> currentRoles, Resource user)
    {
       //see if assigned roles are the same as current roles.
        Set<RDFNode> oldRoles = new HashSet<RDFNode>();
        for ( NodeIterator it = usersGraph.listObjectsOfProperty( user, UsersVocab.hasRole); it.hasNext();)
        {
            RDFNode role = it.next();
            // addItem gives everyone to every user, so it is left out of the comparison.
            if(!role.equals( UsersVocab.everyone))
                oldRoles.add( role);
        }
        if( currentRoles.size() != oldRoles.size())
            return false;
        if(currentRoles.size()==0 && oldRoles.size()==0)
            return true;
        // The sizes already match, so removing every current role from the old ones proves both
        // sets hold the same roles.
        for(Iterator<String> rit = currentRoles.iterator(); rit.hasNext();)
        {
            if( !oldRoles.remove( toResource("role", rit.next())))
            {
                return false;
            }
         }
        return oldRoles.isEmpty();
    }

    private Resource toResource(String uOrR, String name)
    {
        // Users and roles share one base URI and differ by the query key: the percent-escaped name
        // follows "?user=" or "?role=". A user and a role with the same name therefore get
        // different resources.
        return usersGraph.createResource( baseURI+"?"+uOrR+"="+IO.percentEscape( name));
    }
    
    protected void addRole( Resource user, String role)
    {
        usersGraph.add( user, UsersVocab.hasRole, toResource("role", role));
    }

    /**
     * Put role in list of known roles, and if it is new, add it to graph.
     * @param roleName
     */
    protected synchronized void addRole( String roleName)
    {
        // The set keeps a role-name repeated in web.xml only once, and an existing role resource
        // is not reset.
        serverRoles.add( roleName);
        if( !preexisting( "role",roleName))
            roles.addItem( roleName);
     }

    /**
     * Update the graph if user has signed in.
     * Add roles if they are new, remove and add roles if they have changed.
     * @param req
     */
    protected void addUser( HttpServletRequest req)
    {
        String name = req.getRemoteUser();
        // Requests with no authenticated user are ignored.
        if ( name == null) return;

        //collect the current roles of this user.
        Set<String> currentRoles = new HashSet<String>();
        // Only roles declared in web.xml are checked, so every role linked below already has a
        // typed resource.
        for(String r : serverRoles)
        {
            if( req.isUserInRole( r))
                currentRoles.add( r);
         }

        //Has something changed since last time?  Information is cached.
        Set<String> previousRoles = activeUsers.get( name);
        if( previousRoles != null)
        {
            // The roles match those last seen for this name, so nothing is written and the lock is
            // never taken.
            if( previousRoles.equals(currentRoles))
                return; //another request
            activeUsers.remove( name);
         }
        Resource user;
        synchronized(this)
        {
            //note this is an order of events and lock so we don't try to commit while we change things.
            activeUsers.put( name, currentRoles);
            
            user = toResource( "user", name);
            if ( preexisting( "user", name))
            {
                // The graph already holds these roles, for instance from before this cache entry
                // existed. There is no write and no commit.
                if ( sameAsOldRoles( currentRoles, user))
                {
                    return;
                }
                usersGraph.removeAll( user, UsersVocab.hasRole, null);
            }
            // addItem drops all of the user's statements, including earlier roles, then re-adds
            // type, names and everyone.
            users.addItem( name); //add user and set to everyone role.
            
            for ( String r : currentRoles)
                addRole( user, r);
        }

        // Committed outside the lock.
        view.commit();
        //now that the roles are written
        TB.getPersonality().updateUserPermissions( user);
        
    }
}

/*
 * Declares the RDF vocabulary for users, groups, roles, permissions and the workspace's files,
 * folders, projects and graphs as Jena resources and properties held in static fields. Each term's
 * URI is NS followed by a local name equal to its field name, so File is NS plus "File". All terms
 * are public except everyone, which is protected and so visible only within this package and to
 * subclasses.
 */
package org.obtefen.server.workspace;

import static com.hp.hpl.jena.rdf.model.ResourceFactory.createProperty;
import static com.hp.hpl.jena.rdf.model.ResourceFactory.createResource;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class UsersVocab
{
    public final static String BASE_URI = "http://server.obtefen.org/2009/users";

    /**
     * The namespace is BASE_URI with "#" appended, so every term shares the same document part and
     * differs only in its fragment.
     */
    public final static String NS = BASE_URI+"#";

    public final static String PREFIX = "tblUsers";

    //Classes
    public final static Resource File = createResource( NS+"File");
    public final static Resource Folder = createResource( NS+"Folder");
    public final static Resource Container = createResource( NS+"Container");
    public final static Resource Project = createResource( NS+"Project");
    public final static Resource Workspace = createResource( NS+"Workspace");
    public final static Resource Graph = createResource( NS+"Graph");
    public final static Resource Group = createResource( NS+"Group");
    public final static Resource Role = createResource( NS+"Role");
    public final static Resource User = createResource( NS+"User");

    //Individuals
    public final static Resource theWorkspace = createResource( NS+"theWorkspace");

    //Properties
    public final static Property name = createProperty( NS+"name");
    public final static Property systemName = createProperty( NS+"systemName");
    public final static Property hasRole = createProperty( NS+"hasRole");
    public final static Property memberOf = createProperty( NS+"memberOf");
    public final static Property baseURI = createProperty( NS+"baseURI");
    public final static Property contains = createProperty( NS+"contains");
    /**
     * isContainedBy is declared as a separate property from contains; nothing here ties the two
     * together as inverses.
     */
    public final static Property isContainedBy = createProperty( NS+"isContainedBy");
    public final static Property containsGraph = createProperty( NS+"containsGraph");
    public final static Property hasComputedPermission = createProperty( NS+"hasComputedPermission");
    public final static Property hasReadPermission = createProperty( NS+"hasReadPermission");
    public final static Property hasWritePermission = createProperty( NS+"hasWritePermission");

    //Individuals
    protected final static Resource everyone = createResource( NS+"everyone");
    public final static Resource AllManagementInformation = createResource( NS+"AllManagementInformation");

    //Object properties
    public static Property grantWith = createProperty( NS+"grantWith");
	/**
	 * grantWith, denyWith and grantOrDenyPermissionTo are static but not final, so their values
	 * stay as created only while no code reassigns them.
	 */
	public static Property denyWith = createProperty( NS+"denyWith");
	public static Property grantOrDenyPermissionTo = createProperty( NS+"grantOrDenyPermissionTo");

}

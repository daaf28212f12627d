/*
 * Stand-in for the SDK: an object of the repository file, or a copy of one that the info store
 * gives, with its explicit principals and rights.
 */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipals;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRight;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRights;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IProperties;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserBase;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroupBase;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

class InfoObject implements IInfoObject, Cloneable {
    Repository repository_;
    int id_;
    String cuid_;
    String kind_;
    int parentID_;
    Date updateTs_;
    boolean updateTsSet_;
    String title_;
    // A user's groups, or a group's parent groups
    Set groups_ = new LinkedHashSet();
    SecurityInfo security_ = new SecurityInfo();

    public int getID() {
        return id_;
    }

    public String getCUID() {
        return cuid_;
    }

    public String getTitle() {
        return title_;
    }

    public String getKind() {
        return kind_;
    }

    public int getParentID() {
        return parentID_;
    }

    public IInfoObject getParent() throws SDKException {
        return repository_.find(parentID_);
    }

    public ISecurityInfo2 getSecurityInfo2() {
        return security_;
    }

    /**
     * The stand-in keeps SI_UPDATE_TS alone. A value set here is what importObjects saves.
     */
    public IProperties properties() {
        // Both methods ignore the id and work on the last update time, so setProperty throws
        // ClassCastException for a non-null value that is not a Date. The SDK instead reads and
        // sets the property that the ID names.
        return new IProperties() {
            public Date getDate(int id) {
                return updateTs_;
            }

            public void setProperty(int id, Object value) {
                updateTs_ = (Date)value;
                updateTsSet_ = true;
            }
        };
    }

    InfoObject copy() {
        try {
            InfoObject copy = (InfoObject)clone();
            copy.updateTsSet_ = false;
            copy.groups_ = new LinkedHashSet(groups_);
            copy.security_ = security_.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    static class User extends InfoObject implements IUserBase {
        public Set getGroups() {
            return groups_;
        }
    }

    static class UserGroup extends InfoObject implements IUserGroupBase {
        public Set getParentGroups() {
            return groups_;
        }
    }

    /**
     * Holds the object's explicit principals by ID, in the order of the repository file.
     */
    static class SecurityInfo implements ISecurityInfo2, IExplicitPrincipals {
        LinkedHashMap principals_ = new LinkedHashMap();

        public IExplicitPrincipals getExplicitPrincipals() {
            return this;
        }

        public Iterator iterator() {
            return principals_.values().iterator();
        }

        public IExplicitPrincipal get(int principalID) {
            return (IExplicitPrincipal)principals_.get(new Integer(principalID));
        }

        SecurityInfo copy() {
            SecurityInfo copy = new SecurityInfo();
            for (Iterator i = iterator(); i.hasNext(); ) {
                ExplicitPrincipal principal = ((ExplicitPrincipal)i.next()).copy();
                copy.principals_.put(new Integer(principal.id_), principal);
            }
            return copy;
        }
    }

    /**
     * Holds the principal's explicit rights by descriptor, in the order of the repository file.
     */
    static class ExplicitPrincipal implements IExplicitPrincipal, IExplicitRights {
        int id_;
        boolean inheritFolders_;
        boolean inheritGroups_;
        LinkedHashMap rights_ = new LinkedHashMap();

        ExplicitPrincipal(int id, boolean inheritFolders, boolean inheritGroups) {
            id_ = id;
            inheritFolders_ = inheritFolders;
            inheritGroups_ = inheritGroups;
        }

        public int getID() {
            return id_;
        }

        public boolean isInheritFolders() {
            return inheritFolders_;
        }

        public boolean isInheritGroups() {
            return inheritGroups_;
        }

        public IExplicitRights getRights() {
            return this;
        }

        public Iterator iterator() {
            return rights_.values().iterator();
        }

        public IExplicitRight get(RightDescriptor descriptor) {
            return (IExplicitRight)rights_.get(descriptor);
        }

        public void remove(RightDescriptor descriptor) {
            rights_.remove(descriptor);
        }

        ExplicitPrincipal copy() {
            ExplicitPrincipal copy = new ExplicitPrincipal(id_, inheritFolders_, inheritGroups_);
            copy.rights_.putAll(rights_);
            return copy;
        }
    }

    static class ExplicitRight implements IExplicitRight {
        RightDescriptor descriptor_;
        boolean granted_;

        ExplicitRight(RightDescriptor descriptor, boolean granted) {
            descriptor_ = descriptor;
            granted_ = granted;
        }

        public boolean isGranted() {
            return granted_;
        }

        public String getScope() {
            return descriptor_.scope;
        }

        public RightDescriptor getRightDescriptor() {
            return descriptor_;
        }
    }
}

/*
 * Finds, for each object named by CUID, rights that an explicit principal is granted on the object
 * but that are denied to that principal or to one of its groups, either on the object itself or
 * with descendants scope on a folder above it. logon opens a session from a token and builds an
 * info store, and it must succeed before scan. scan stores its arguments in fields and runs run
 * either on the caller's thread or on this thread. run queries the objects in batches and passes
 * each one to getTrumping. getTrumping walks up the folder chain with getFolderTrumping and up the
 * group memberships with getGroupTrumping, and both call checkForTrumpedRights; findings go to the
 * OutputHandler, and SDK errors are kept for getException.
 */
package com.torvevia.trump;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRight;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.InternalInfoStoreFactory;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occa.security.internal.SecurityFactory;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserBase;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroupBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TrumpingScanner extends Thread
{
    private ISecuritySession enterpriseSession_;
    private IInternalInfoStore infoStore_;
    /**
     * Kept so that logoff can release the logon token; it is set only after logonWithToken
     * succeeds.
     */
    private String token_;
    private List cuidList_;
    /**
     * Set by run or getTrumping when an SDK error occurs, and a later error overwrites an earlier
     * one. When the scan runs on its own thread, read it after join so that the written value is
     * visible.
     */
    private Exception exception_;
    private OutputHandler handler_;
    /**
     * When true, each batch's results are reordered to follow cuidList_, and CUIDs that the query
     * did not return are dropped.
     */
    private boolean keepOrdering_;
    /**
     * When true and a handler is set, every trumped right is reported, instead of stopping at the
     * first one found for an object.
     */
    private boolean traverseAll_;

    /**
     * Caps the CUIDs in one IN clause, so a list of 2500 CUIDs is queried as batches of 1000, 1000
     * and 500.
     */
    private static final int MAX_BATCH_SIZE = 1000;
    
    public TrumpingScanner()
    {
        enterpriseSession_ = null;
        infoStore_ = null;
        token_ = null;
        cuidList_ = null;
        exception_ = null;
        handler_ = null;
        keepOrdering_ = false;
        traverseAll_ = false;
    }

    /**
     * Needs a session from logon. On any failure it logs off, so the scanner is not left holding a
     * session without an info store.
     */
    private boolean retrieveInfoStore()
    {
        if (null == enterpriseSession_)
        {
            return false;
        }

        try
        {
            infoStore_ = (IInternalInfoStore) InternalInfoStoreFactory.getFactory().makeOCCA("", enterpriseSession_);
            if (null == infoStore_)
            {
                logoff();
                return false;
            }
        }
        catch (SDKException e)
        {
            logoff();
            return false;
        }

        return true;
    }
    
    /**
     * If the token is rejected, this returns false and leaves the fields as they were. Otherwise
     * it returns the result of retrieveInfoStore, which logs off again if no info store can be
     * made.
     */
    public boolean logon(String token)
    {
        try
        {
            enterpriseSession_ = SecurityFactory.getFactory().makeSecurityMgr().logonWithToken(token, null);
            token_ = token;
        }
        catch (SDKException e)
        {
            return false;
        }

        return retrieveInfoStore();
    }
    
    /**
     * Does nothing when no session is open. Errors from releasing the token are ignored, so the
     * session is still logged off.
     */
    public void logoff()
    {
        if (null != enterpriseSession_)
        {
            infoStore_ = null;
            if (null != token_)
            {
                try
                {
                    enterpriseSession_.getLogonTokenMgr().releaseToken(token_);
                }
                catch (SDKException e)
                {
                }
            }
            enterpriseSession_.logoff();
            enterpriseSession_ = null;
        }
    }

    public Exception getException()
    {
        return exception_;
    }
    
    /**
     * The list must hold only String CUIDs, and logon must have succeeded, because run calls
     * infoStore_ without a null check.
     */
    public void scan(List cuidList, OutputHandler handler, boolean keepOrdering, boolean traverseAll, boolean runSynchronously)
    {
        cuidList_ = cuidList;
        handler_ = handler;
        keepOrdering_ = keepOrdering;
        traverseAll_ = traverseAll;
        if (runSynchronously)
        {
            run();
        }
        else
        {
            // Thread.start may be called only once per instance, so each asynchronous scan needs a
            // fresh TrumpingScanner.
            start();
        }
    }
    
    /**
     * Doubles each single quote so the value stays one literal inside the quoted IN list; for
     * example, a'b becomes a''b. The value must not be null.
     */
    private static String escapeQueryLiteral(String value)
    {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            escaped.append(c);
            if ('\'' == c)
            {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Each pass of the loop builds one batch, queries it, optionally reorders it and checks every
     * returned object. An SDK error from the query stops the whole scan with the error stored.
     * Only objects for which getTrumping returns false are passed to noTrumpingIssue.
     */
    public void run()
    {
        String query;
        IInfoObject infoObject;         
        List infoObjects = null;
        Iterator cuids_traverser;        
        Iterator order_traverser;        
        String cuid;

        cuids_traverser = cuidList_.iterator();
        // A second iterator over the same list. Each batch advances it by at most MAX_BATCH_SIZE,
        // so it covers exactly the CUIDs that went into the current query.
        order_traverser = cuidList_.iterator();    
        while (cuids_traverser.hasNext())
        {
            // Query the CUIDs in batches of at most MAX_BATCH_SIZE
            query = "select si_id,si_cuid,si_name,si_kind,si_update_ts from ci_infoobjects,ci_appobjects,ci_systemobjects where si_cuid in ('";
            for (int i=0; i<MAX_BATCH_SIZE; i++)
            {
                query += escapeQueryLiteral((String)cuids_traverser.next());
                // Closes the list either at the end of the input or after the 1000th CUID, so a
                // batch never ends with a dangling separator. The while condition ensures that
                // each batch gets at least one CUID.
                if (cuids_traverser.hasNext() && (i+1) != MAX_BATCH_SIZE)
                {
                    query += "','";
                }
                else
                {
                    query += "') and si_hidden_object in (0,1)";
                    break;
                }
            }
            
            try
            {
                infoObjects = infoStore_.query(query);
                if (keepOrdering_)
                {
                    TreeMap tree;
                    LinkedList list;

                    // Restore the order in which the CUIDs were given
                    tree = new TreeMap();
                    for (Iterator objs_traverser=infoObjects.iterator(); objs_traverser.hasNext(); )
                    {
                        infoObject = (IInfoObject) objs_traverser.next();
                        // Keyed by CUID so that lookups below use the input strings. A CUID given
                        // twice in one batch adds the same object to the list twice.
                        tree.put(infoObject.getCUID(), infoObject);
                    }
                    list = new LinkedList();
                    for (int i=0; i<MAX_BATCH_SIZE && order_traverser.hasNext(); i++)
                    {
                        cuid = (String) order_traverser.next();
                        infoObject = (IInfoObject) tree.get(cuid);
                        if (null != infoObject)
                        {
                            list.addLast(infoObject);
                        }
                    }
                    
                    infoObjects = list;
                }
                for (Iterator objs_traverser=infoObjects.iterator(); objs_traverser.hasNext(); )
                {
                    infoObject = (IInfoObject) objs_traverser.next();
                    // A true result means either that an issue was found or that an SDK error
                    // occurred.
                    if (!getTrumping(infoObject))
                    {
                        if (null != handler_)
                        {
                            handler_.noTrumpingIssue(infoObject);
                        }
                    }
                }
            }
            catch (SDKException e)
            {
                exception_ = e;
                return;
            }
        }
    }
    
    /**
     * A right of principal on objectID trumps the effective grant when three things hold: it is
     * denied, it reaches the target (descendants scope, or any scope when objectID is the target
     * itself), and its descriptor is explicitly granted in effective. For example, suppose folder
     * 50 denies right R with descendants scope to group 7, and user 5 is granted R on object 100.
     * This is reported as trumpingChange(store, object 100, 7, 5, 50, R).
     */
    private boolean checkForTrumpedRights(int objectID, IExplicitPrincipal principal, PrincipalRights effective)
    throws SDKException
    {
        boolean ret = false;
        
        for (Iterator traverser=principal.getRights().iterator(); traverser.hasNext(); )
        {
            IExplicitRight right;
            
            right = (IExplicitRight) traverser.next();
            if (!right.isGranted() && ("descendants".equalsIgnoreCase(right.getScope()) || effective.getTarget().getID() == objectID))
            {
                if (effective.isExplicitlyGranted(right.getRightDescriptor()))
                {
                    // With traverseAll_ set and a handler present, every match is reported.
                    // Otherwise the first match returns true without any report.
                    if (traverseAll_ && null != handler_)
                    {
                        ret = true;
                        handler_.trumpingChange(infoStore_, effective.getTarget(), principal.getID(), effective.getPrincipalID(), objectID, right.getRightDescriptor());
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Returns the folder's explicit entry for principalID, or null if there is none. When groups
     * is null, the search stops at the first match. Otherwise every entry is scanned, and the ID
     * of each principal on the folder whose entry has group inheritance off is added to groups,
     * whether or not it matches.
     */
    private IExplicitPrincipal getRightsPrincipal(int principalID, IInfoObject folder, Collection groups)
    throws SDKException
    {
        IExplicitPrincipal principal;
        
        principal = null;
        
        for (Iterator traverser=folder.getSecurityInfo2().getExplicitPrincipals().iterator(); traverser.hasNext(); )
        {
            IExplicitPrincipal p = (IExplicitPrincipal) traverser.next();
            
            if (p.getID() == principalID)
            {
                principal = p;
                if (null == groups)
                {
                    return principal;
                }
            }
            if (null != groups && !p.isInheritGroups())
            {
                groups.add(new Integer(p.getID()));
            }
        }
        
        return principal;
    }
    
    /**
     * Checks one level of the folder chain, starting with the scanned object itself. It then
     * recurses to the parent while the principal's entry here inherits from folders, and finally
     * checks the principal's groups against this folder. principalID and effective stay the same
     * through the recursion. pathGroups holds the IDs collected from this folder and the levels
     * below it on the path, and loadedInfoObjects is filled once and shared across the recursion.
     */
    private boolean getFolderTrumping(int principalID, IInfoObject folder, PrincipalRights effective, HashMap loadedInfoObjects, TreeSet pathGroups)
    {
        boolean ret = false;
        
        if (null != folder)
        {
            LinkedList myGroups;
            
            myGroups = new LinkedList();
            try
            {
                IExplicitPrincipal principal;
                LinkedList duplicates;
                IInfoObject user;
                
                principal = getRightsPrincipal(principalID, folder, myGroups);
                
                // Skips only the principal's own entry on the scanned object, because its grants
                // are what make up effective.
                if (null != principal && (principal.getID() != effective.getPrincipalID() || folder.getID() != effective.getTarget().getID()))
                {
                    if (checkForTrumpedRights(folder.getID(), principal, effective))
                    {
                        ret = true;
                        if (!traverseAll_ || null == handler_)
                        {
                            return ret;
                        }
                    }
                }
                
                // Only groups not yet on the path are added here and removed again when leaving this folder
                duplicates = new LinkedList();
                for (Iterator traverser=myGroups.iterator(); traverser.hasNext(); )
                {
                    Integer i;
                    
                    i = (Integer) traverser.next();
                    if (!pathGroups.add(i))
                    {
                        duplicates.add(i);
                    }
                }
                // Leaves in myGroups only the IDs this call added, so the finally block does not
                // remove IDs that a lower level on the path put in.
                myGroups.removeAll(duplicates);
                
                // A missing entry counts as inheriting here, and a parent ID of 0 ends the chain.
                if (null == principal || principal.isInheritFolders())
                {
                    if (folder.getParentID() != 0)
                    {
                        if (getFolderTrumping(principalID, folder.getParent(), effective, loadedInfoObjects, pathGroups))
                        {
                            ret = true;
                            if (!traverseAll_ || null == handler_)
                            {
                                return ret;
                            }
                        }
                    }
                }
                
                if (null == principal || principal.isInheritGroups())
                {
                    StringBuffer query;
                    
                    // Load the principal and all groups it belongs to, once per scanned object
                    if (loadedInfoObjects.isEmpty())
                    {
                        // getTrumping creates this map for each principal, so the query runs once
                        // per principal of the scanned object, and higher folders reuse its
                        // result.
                        query = new StringBuffer();
                        // Fetches the principal whose si_id is the effective ID, plus the objects
                        // the ancestors clause returns for it. si_usergroups is included so that
                        // their memberships can be read.
                        query.append("select si_id,si_name,si_kind,si_usergroups,si_cuid from ci_systemobjects where si_id=");
                        query.append(Integer.toString(effective.getPrincipalID()));
                        query.append(" or ancestors(\"si_name='UserGroup-User'\",\"si_id=");
                        query.append(Integer.toString(effective.getPrincipalID()));
                        query.append("\")");
    
                        for (Iterator traverser=infoStore_.query(query.toString()).iterator(); traverser.hasNext(); )
                        {
                            IInfoObject obj;
                            
                            obj = (IInfoObject) traverser.next();
                            loadedInfoObjects.put(new Integer(obj.getID()), obj);
                        }
                    }
                    
                    // The principal itself, whose groups or parent groups getGroupTrumping walks.
                    user = (IInfoObject) loadedInfoObjects.get(new Integer(principalID));
                    
                    if (getGroupTrumping(user, folder, effective, loadedInfoObjects, pathGroups))
                    {
                        ret = true;
                        if (!traverseAll_ || null == handler_)
                        {
                            return ret;
                        }
                    }
                }
            }
            catch (SDKException e)
            {
                // The error is only logged, and the result found so far is returned. The finally
                // block still restores pathGroups.
                if (null != handler_)
                {
                    String errorMsg = e.getMessage();
                    if (null == errorMsg)
                    {
                        errorMsg = "Unknown error";
                    }
                    handler_.logErrorMessage("BOE SDK error: " + errorMsg);
                }
            }
            finally
            {
                // Runs on every exit, including the early returns, so pathGroups matches the
                // caller's view again.
                pathGroups.removeAll(myGroups);
            }
        }
        
        return ret;
    }
    
    /**
     * Walks the group memberships of userGroup upward, checking each loaded group's own entry on
     * folder. A group's parents are not visited when its entry here has group inheritance off, or
     * when its ID is in pathGroups. Groups missing from loadedInfoObjects, and groups whose lookup
     * throws an error, are skipped.
     */
    private boolean getGroupTrumping(IInfoObject userGroup, IInfoObject folder, PrincipalRights effective, HashMap loadedInfoObjects, TreeSet pathGroups)
    {
        boolean ret = false;
        Set groups;
        IExplicitPrincipal principal;
        IInfoObject group;

        groups = null;
        
        // Users supply their groups and groups supply their parent groups; anything that is not a
        // user is treated as a group.
        if (userGroup instanceof IUserBase)
        {
            groups = ((IUserBase)userGroup).getGroups();
        }
        else
        {
            groups = ((IUserGroupBase) userGroup).getParentGroups();
        }
        for (Iterator traverser = groups.iterator(); traverser.hasNext(); )
        {
            Integer groupID;
            
            groupID = (Integer) traverser.next();
            group = (IInfoObject) loadedInfoObjects.get(groupID);
            
            if (null != group)
            {
                try
                {
                    principal = getRightsPrincipal(groupID.intValue(), folder, null);

                    if (null != principal)
                    {
                        if (checkForTrumpedRights(folder.getID(), principal, effective))
                        {
                            ret = true;
                            if (!traverseAll_ || null == handler_)
                            {
                                return ret;
                            }
                        }
                    }                  
                    if (null != principal && !principal.isInheritGroups())
                    {
                    	continue;
                    }
                    if (pathGroups.contains(groupID))
                    {
                        continue;
                    }
                    if (getGroupTrumping(group, folder, effective, loadedInfoObjects, pathGroups))
                    {
                        ret = true;
                        if (!traverseAll_ || null == handler_)
                        {
                            return ret;
                        }
                    }
                }
                catch (SDKException e)
                {
                    continue;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Each explicit principal on the object that inherits from folders or groups and has at least
     * one granted right becomes one effective set. That set is checked with a fresh object cache
     * and a fresh path set. The method returns true as soon as one principal shows a trumped
     * right, unless every finding is to be reported.
     */
    private boolean getTrumping(IInfoObject infoObject)
    {
        boolean ret = false;

        try
        {
            for (Iterator traverser=infoObject.getSecurityInfo2().getExplicitPrincipals().iterator(); traverser.hasNext(); )
            {
                IExplicitPrincipal principal;
                boolean hasGrantedRights;
                PrincipalRights effective;
                HashMap loadedInfoObjects;
                
                principal = (IExplicitPrincipal) traverser.next();
                if (!(principal.isInheritFolders() || principal.isInheritGroups()))
                {
                    continue;
                }
                
                hasGrantedRights = false;
                // Only granted rights go into effective; denied rights on the same entry are not
                // added.
                effective = new PrincipalRights(principal.getID(), infoObject);
                for (Iterator rightTraverser=principal.getRights().iterator(); rightTraverser.hasNext(); )
                {
                    IExplicitRight right = (IExplicitRight) rightTraverser.next();

                    if (right.isGranted())
                    {
                    	hasGrantedRights = true;
                        effective.addRight(right.getRightDescriptor());
                    }
                }
                
                // The walk starts at the object itself, so denials on the object by the
                // principal's groups are found as well.
                if (hasGrantedRights && getFolderTrumping(principal.getID(), infoObject, effective, new HashMap(), new TreeSet()))
                {
                    ret = true;
                    if (!traverseAll_ || null == handler_)
                    {
                        return ret;
                    }
                }
            }
        }
        catch (SDKException e)
        {
            // The error is kept for getException, and the object is not reported as free of
            // issues.
            exception_ = e;
            return true;
        }
        
        return ret;
    }
}

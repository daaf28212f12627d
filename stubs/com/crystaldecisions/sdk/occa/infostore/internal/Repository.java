/*
 * Stand-in for the SDK and the CMS: one logon's session on the repository, a plain text file
 * that the system property cms.repository names. The session is also its info store. Lines of
 * the file, fields split by '|', '#' lines and blank lines ignored:
 *   token|<logon token>
 *   user|<id>|<name>|<group ids, comma-separated>
 *   group|<id>|<name>|<parent group ids, comma-separated>
 *   object|<id>|<cuid>|<kind>|<parent folder id, 0 at the top>|<last update, ISO-8601>|<title>
 *   principal|<object id>|<principal id>|<inherit folders>|<inherit groups>
 *   right|<object id>|<principal id>|<right id>|<kind>|<owner>|<scope>|<applies to>|<granted>
 */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.occa.security.internal.ILogonTokenMgr;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Repository implements ISecuritySession, ILogonTokenMgr, IInternalInfoStore {
    private static final Pattern CUID_QUERY = Pattern.compile("select [\\w,]+ from [\\w,]+ where"
            + " si_cuid in \\(('(?:[^']|'')*'(?:,'(?:[^']|'')*')*)\\) and si_hidden_object in \\(0,1\\)");
    private static final Pattern CUID_LITERAL = Pattern.compile("'((?:[^']|'')*)'");
    private static final Pattern ID_QUERY = Pattern.compile("select [\\w,]+ from [\\w,]+ where"
            + " si_id=(\\d+)( or ancestors\\(\"si_name='UserGroup-User'\",\"si_id=\\1\"\\))?");

    private String path_;
    private List tokens_;
    // Every object, user and group by ID, in the order of the file
    private LinkedHashMap objects_;
    private boolean ended_;

    /**
     * Reads the file afresh, so each logon sees what earlier sessions saved.
     */
    public static Repository logon(String token) throws SDKException {
        Repository repository = new Repository(System.getProperty("cms.repository"));
        if (!repository.tokens_.contains(token))
            throw new SDKException("The logon token is not valid.");
        return repository;
    }

    private Repository(String path) throws SDKException {
        if (null == path)
            throw new SDKException("No repository: the system property cms.repository is not set.");
        path_ = path;
        tokens_ = new ArrayList();
        objects_ = new LinkedHashMap();
        ended_ = false;
        int lineNum = 0;
        try {
            for (Iterator i = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8).iterator();
                    i.hasNext(); ) {
                String line = ((String)i.next()).trim();
                ++lineNum;
                if (line.length() > 0 && !line.startsWith("#"))
                    parse(line.split("\\|", -1));
            }
        } catch (IOException e) {
            throw new SDKException("Cannot read the repository " + path + ": " + e);
        } catch (RuntimeException e) {
            throw new SDKException("Cannot parse line " + lineNum + " of the repository " + path
                    + ": " + e);
        }
    }

    private void parse(String[] f) {
        String type = f[0] + "/" + f.length;
        if ("token/2".equals(type)) {
            tokens_.add(f[1]);
        } else if ("user/4".equals(type) || "group/4".equals(type)) {
            InfoObject principal;
            if ("user".equals(f[0])) {
                principal = new InfoObject.User();
                principal.kind_ = "User";
            } else {
                principal = new InfoObject.UserGroup();
                principal.kind_ = "UserGroup";
            }
            principal.title_ = f[2];
            String[] groups = f[3].split(",");
            for (int i = 0; i < groups.length; i++) {
                if (groups[i].length() > 0)
                    principal.groups_.add(Integer.valueOf(groups[i]));
            }
            add(principal, f[1]);
        } else if ("object/7".equals(type)) {
            InfoObject obj = new InfoObject();
            obj.cuid_ = f[2];
            obj.kind_ = f[3];
            obj.parentID_ = Integer.parseInt(f[4]);
            obj.updateTs_ = Date.from(Instant.parse(f[5]));
            obj.title_ = f[6];
            add(obj, f[1]);
        } else if ("principal/5".equals(type)) {
            int id = Integer.parseInt(f[2]);
            get(f[1]).security_.principals_.put(new Integer(id),
                    new InfoObject.ExplicitPrincipal(id, bool(f[3]), bool(f[4])));
        } else if ("right/9".equals(type)) {
            InfoObject.ExplicitPrincipal principal = (InfoObject.ExplicitPrincipal)get(f[1])
                    .security_.get(Integer.parseInt(f[2]));
            RightDescriptor descriptor = new RightDescriptor(Integer.parseInt(f[3]), f[4],
                    bool(f[5]), f[6], f[7]);
            principal.rights_.put(descriptor, new InfoObject.ExplicitRight(descriptor, bool(f[8])));
        } else {
            throw new IllegalArgumentException("unknown record " + type);
        }
    }

    private void add(InfoObject obj, String id) {
        obj.repository_ = this;
        obj.id_ = Integer.parseInt(id);
        if (null != objects_.put(new Integer(obj.id_), obj))
            throw new IllegalArgumentException("ID " + id + " is used twice");
    }

    private InfoObject get(String id) {
        InfoObject obj = (InfoObject)objects_.get(Integer.valueOf(id));
        if (null == obj)
            throw new IllegalArgumentException("no object with ID " + id);
        return obj;
    }

    private static boolean bool(String value) {
        if (!"true".equals(value) && !"false".equals(value))
            throw new IllegalArgumentException("not true or false: " + value);
        return "true".equals(value);
    }

    void checkSession() throws SDKException {
        if (ended_)
            throw new SDKException("The session has ended.");
    }

    /**
     * A fresh copy of the object with that ID, or null.
     */
    InfoObject find(int id) throws SDKException {
        checkSession();
        InfoObject obj = (InfoObject)objects_.get(new Integer(id));
        return null == obj ? null : obj.copy();
    }

    public ILogonTokenMgr getLogonTokenMgr() {
        return this;
    }

    public void releaseToken(String token) throws SDKException {
        checkSession();
        ended_ = true;
    }

    public void logoff() {
        ended_ = true;
    }

    /**
     * Answers the queries that the tool sends: CUIDs in an IN list, si_id=N, and si_id=N with
     * the groups that N belongs to, directly or through parent groups.
     */
    public IInfoObjects query(String query) throws SDKException {
        checkSession();
        IInfoObjects answer = newInfoObjectCollection();
        Matcher m = CUID_QUERY.matcher(query);
        if (m.matches()) {
            HashSet cuids = new HashSet();
            for (Matcher literal = CUID_LITERAL.matcher(m.group(1)); literal.find(); )
                cuids.add(literal.group(1).replace("''", "'"));
            for (Iterator i = objects_.values().iterator(); i.hasNext(); ) {
                InfoObject obj = (InfoObject)i.next();
                // Users and groups carry no CUID in this stub, so a CUID query never returns them,
                // unlike the SDK, where every object has a CUID.
                if (null != obj.cuid_ && cuids.contains(obj.cuid_))
                    answer.add(obj.copy());
            }
            return answer;
        }
        m = ID_QUERY.matcher(query);
        // Any other query text throws here, unlike the SDK, which runs any statement in its query
        // language.
        if (!m.matches())
            throw new SDKException("The query is not understood: " + query);
        InfoObject obj = find(Integer.parseInt(m.group(1)));
        if (null == obj)
            return answer;
        answer.add(obj);
        if (null != m.group(2)) {
            HashSet seen = new HashSet();
            LinkedList pending = new LinkedList(obj.groups_);
            while (!pending.isEmpty()) {
                Integer id = (Integer)pending.removeFirst();
                InfoObject group = (InfoObject)objects_.get(id);
                if (null != group && seen.add(id)) {
                    answer.add(group.copy());
                    pending.addAll(group.groups_);
                }
            }
        }
        return answer;
    }

    public IInfoObjects newInfoObjectCollection() {
        return new InfoObjects();
    }

    /**
     * Saves each object's explicit principals and rights and writes the file back. The last
     * update becomes now, unless SI_UPDATE_TS was set since the object was read.
     */
    public void importObjects(IInfoObjects objects) throws SDKException {
        checkSession();
        for (Iterator i = objects.iterator(); i.hasNext(); ) {
            InfoObject obj = (InfoObject)i.next();
            InfoObject saved = (InfoObject)objects_.get(new Integer(obj.id_));
            if (null == saved)
                throw new SDKException("No object with ID " + obj.id_ + " to import.");
            saved.security_ = obj.security_.copy();
            saved.updateTs_ = obj.updateTsSet_ ? obj.updateTs_ : new Date();
        }
        save();
    }

    private void save() throws SDKException {
        StringBuffer text = new StringBuffer();
        for (Iterator i = tokens_.iterator(); i.hasNext(); )
            text.append("token|").append(i.next()).append('\n');
        for (Iterator i = objects_.values().iterator(); i.hasNext(); ) {
            InfoObject obj = (InfoObject)i.next();
            if (null == obj.cuid_) {
                text.append(obj instanceof InfoObject.User ? "user|" : "group|").append(obj.id_)
                        .append('|').append(obj.title_).append('|');
                for (Iterator g = obj.groups_.iterator(); g.hasNext(); )
                    text.append(g.next()).append(g.hasNext() ? "," : "");
            } else {
                text.append("object|").append(obj.id_).append('|').append(obj.cuid_).append('|')
                        .append(obj.kind_).append('|').append(obj.parentID_).append('|')
                        .append(obj.updateTs_.toInstant()).append('|').append(obj.title_);
            }
            text.append('\n');
        }
        for (Iterator i = objects_.values().iterator(); i.hasNext(); ) {
            InfoObject obj = (InfoObject)i.next();
            for (Iterator p = obj.security_.iterator(); p.hasNext(); ) {
                InfoObject.ExplicitPrincipal principal = (InfoObject.ExplicitPrincipal)p.next();
                String prefix = obj.id_ + "|" + principal.id_ + "|";
                text.append("principal|").append(prefix).append(principal.inheritFolders_)
                        .append('|').append(principal.inheritGroups_).append('\n');
                for (Iterator r = principal.iterator(); r.hasNext(); ) {
                    InfoObject.ExplicitRight right = (InfoObject.ExplicitRight)r.next();
                    RightDescriptor d = right.descriptor_;
                    text.append("right|").append(prefix).append(d.id).append('|').append(d.kind)
                            .append('|').append(d.isOwner).append('|').append(d.scope).append('|')
                            .append(d.applicableObjectType).append('|').append(right.granted_)
                            .append('\n');
                }
            }
        }
        try {
            Files.write(Paths.get(path_), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SDKException("Cannot write the repository " + path_ + ": " + e);
        }
    }

    static class InfoObjects extends ArrayList implements IInfoObjects {
    }
}

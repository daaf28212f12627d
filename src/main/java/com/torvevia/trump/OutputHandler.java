package com.torvevia.trump;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRights;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the six-column result log, or standard output if no file could be opened. It also marks
 * scan results into the input CSV's result column.
 */
public class OutputHandler {
    private String logFilename_;
    private FileWriter file_;

    private CSVUtil csvUtil_;
    private int numObjs_;
    private int recordNum_;
    private Iterator recordIter_;
    private Object[] curRecord_;

    private String lastCuid_;

    OutputHandler(String filename) {
        logFilename_ = filename;
        file_ = null;
        if ((null != filename) && (filename.length() > 0)) {
            try {
                // FileWriter truncates an existing file.
                file_ = new FileWriter(filename);

                // Write out the CSV header
                file_.write("\"Type\",\"ID\",\"CUID\",\"Title\",\"Message\",\"Error\"\r\n");
                file_.flush();

                System.out.println("Logging output to: " + filename);
            } catch (IOException e) {
                file_ = null;
                System.out.println("Encountered error trying to open " + filename + " for writing.");
            }
        }
    }

    public void init(CSVUtil csv, int numObjs) {
        csvUtil_ = csv;
        numObjs_ = numObjs;
        recordNum_ = 0;
    }

    /**
     * Each entry is {CUID, FieldInfo} in input-file order. Records left from the previous list
     * were not reported by the scanner: writeOutCSV with a CUID that none of them has logs them
     * all as not found. Resetting lastCuid_ makes the first object of the batch count as new.
     */
    public void setObjectList(List objs) {
        writeOutCSV(null, false);
        recordIter_ = objs.iterator();
        if (recordIter_.hasNext())
            curRecord_ = (Object[])recordIter_.next();
        else
            curRecord_ = null;
        lastCuid_ = null;
    }

    /**
     * Stops at 1, so a positive total never becomes zero in the percentage division.
     */
    public void decrementNumObjects() {
        if (numObjs_ > 1)
            --numObjs_;
    }

    public void logErrorMessage(String message) {
        if (null != file_) {
            try {
                // The message goes in the sixth (Error) column, and the first five columns stay
                // empty.
                file_.write(",,,,,\"" + message + "\"\r\n");
                file_.flush();
            } catch (IOException e) {
                // We failed to write out to the file - just print out the
                // message to the standard output.
                System.out.println("Encountered error writing to file: " + logFilename_);
                System.out.println(message);
            }
        } else {
            // Display the error message to the user.
            System.out.println(message);
        }
    }

    /**
     * Called once per trumped right, so one object can arrive several times in a row. Only the
     * first call for a CUID marks the CSV and advances progress.
     */
    public void trumpingChange(IInternalInfoStore store, IInfoObject obj, int denyingID,
            int effectiveID, int denyingObjectID, RightDescriptor right) {
        String title = obj.getTitle();
        try {
            String cuid = "";
            String type = "";
            // If reading fails, cuid and type stay "".
            try {
                cuid = obj.getCUID();
                type = obj.getKind();
            } catch (SDKException e) {
            }

            // See if this is a different CUID. If it is, mark its CSV record
            // and update the progress.
            if (!cuid.equals(lastCuid_)) {
                writeOutCSV(cuid, true);

                // Update the percentage complete. We only update the percentage
                // when we get to a new object.
                if (numObjs_ > 0) {
                    // Example: 3 of 8 objects reported gives 37.
                    int percentComplete = recordNum_ * 100 / numObjs_;
                    ++recordNum_;
                    if (percentComplete >= 100)
                        percentComplete = 99; // We won't be 100% done until we
                                              // finish writing stuff out. After
                                              // that, we'll write 100%.
                    System.out.print(percentComplete + "% \r");
                }
            }
            lastCuid_ = cuid;

            // Removes the effective principal's explicit grant at both "this" and "descendants"
            // scope. The descriptors otherwise copy the reported right.
            IExplicitRights explicitRights = obj.getSecurityInfo2().getExplicitPrincipals()
                    .get(effectiveID).getRights();
            RightDescriptor thisRight = new RightDescriptor(right.id, right.kind, right.isOwner,
                    "this", right.applicableObjectType);
            RightDescriptor descendantsRight = new RightDescriptor(right.id, right.kind,
                    right.isOwner, "descendants", right.applicableObjectType);
            boolean containsThis = (null != explicitRights.get(thisRight));
            boolean containsDescendants = (null != explicitRights.get(descendantsRight));

            // Remove the granted right for this object and for its descendants.
            if (containsThis)
                explicitRights.remove(thisRight);
            if (containsDescendants)
                explicitRights.remove(descendantsRight);

            // Save the modified rights and log the change.
            try {
                // Import the object, then set the last updated time back to
                // the value it had before the import.
                IInfoObjects objects = store.newInfoObjectCollection();
                // Read before the import, which updates SI_UPDATE_TS. The second import writes the
                // old timestamp back.
                Date prevDate = obj.properties().getDate(CePropertyID.SI_UPDATE_TS);
                objects.add(obj);
                store.importObjects(objects);
                if (null != prevDate) {
                    objects = store.query("select si_id,si_update_ts from "
                            + "ci_infoobjects,ci_appobjects,ci_systemobjects where si_id="
                            + obj.getID());
                    if (null != objects && objects.size() > 0) {
                        IInfoObject importedObj = (IInfoObject)objects.get(0);
                        importedObj.properties().setProperty(CePropertyID.SI_UPDATE_TS, prevDate);
                        store.importObjects(objects);
                    }
                }

                // Write out the issue
                if (containsThis)
                    logRightsChange(thisRight, cuid, title, type, obj.getID(), denyingID,
                            denyingObjectID, effectiveID, null);
                if (containsDescendants)
                    logRightsChange(descendantsRight, cuid, title, type, obj.getID(), denyingID,
                            denyingObjectID, effectiveID, null);
            } catch (SDKException e) {
                // We failed to set the modified security for the object back on the
                // infoobject.
                String msg = e.getMessage();
                if (null == msg)
                    msg = "Unknown error";
                // If saving fails, the reported right is logged together with the error instead of
                // the removed scopes.
                logRightsChange(right, cuid, title, type, obj.getID(), denyingID, denyingObjectID,
                        effectiveID, "BOE SDK error: " + msg);
            }
        } catch (SDKException e) {
            // Unable to read the rights of the object.
            String msg = e.getMessage();
            if (null == msg)
                msg = "Unknown error";
            logErrorMessage("BOE SDK error while processing object with ID " + obj.getID() + ": "
                    + msg);
        }
    }

    /**
     * Called once per object without an issue, and progress advances on every call.
     */
    public void noTrumpingIssue(IInfoObject obj) {
        String cuid = null;
        try {
            cuid = obj.getCUID();
        } catch (SDKException e) {
        }

        writeOutCSV(cuid, false);
        lastCuid_ = cuid;

        if (numObjs_ > 0) {
            int percentComplete = recordNum_ * 100 / numObjs_;
            ++recordNum_;
            if (percentComplete >= 100)
                percentComplete = 99; // We won't be 100% done until we finish
                                      // writing stuff out. After that, we'll
                                      // write 100%.
            System.out.print(percentComplete + "% \r");
        }
    }

    /**
     * Assumes objects are reported in list order. List records before the matching CUID are logged
     * as not found and dropped.
     */
    private void writeOutCSV(String cuid, boolean isTrumping) {
        // Write out a CSV file with the column (given by the CSV field info)
        // set to "Yes" or to "No" depending on if we've logged a trumping issue
        // for the object yet or not.
        try {
            String recordCuid = null;
            if (null != curRecord_) {
                // Check to see if the current record in the list is the object
                // we're processing. Records before it that don't match are
                // objects that weren't found in the repository.
                recordCuid = (String)curRecord_[0];
                if (!recordCuid.equals(cuid)) {
                    do {
                        // This is an object that we didn't actually process -
                        // the user may have lacked rights to the object. Write
                        // out an error message.
                        logErrorMessage("Object not found in target repository: "
                                + curRecord_[0]);
                        curRecord_ = null;
                        if (!recordIter_.hasNext())
                            break;
                        curRecord_ = (Object[])recordIter_.next();
                    } while (!curRecord_[0].equals(cuid));
                    if (null != curRecord_)
                        recordCuid = (String)curRecord_[0];
                }

                if (recordCuid.equals(cuid)) {
                    if (isTrumping)
                        csvUtil_.writeField((CSVUtil.FieldInfo)curRecord_[1], "Yes");
                    else
                        csvUtil_.writeField((CSVUtil.FieldInfo)curRecord_[1], "No");
                    if (recordIter_.hasNext())
                        curRecord_ = (Object[])recordIter_.next();
                    else
                        curRecord_ = null;
                }

                lastCuid_ = recordCuid;
            }
        } catch (IOException e) {
            System.out.println("Encountered I/O exception writing to CSV file: " + e.getMessage());
        }
    }

    private void logRightsChange(RightDescriptor right, String cuid, String title, String type,
            int id, int denyingID, int denyingObjectID, int effectiveID, String error) {
        String detectionMessage = "The granted right (" + right.toString()
                + ") was removed from object with CUID (" + cuid + ")";
        detectionMessage += " for principal with ID " + effectiveID
                + " because the right was denied on object with ID " + denyingObjectID;
        detectionMessage += " for principal with ID " + denyingID + ".";
        if (null != file_) {
            try {
                // With an error, the message becomes "," plus the error. The Message column is
                // then left empty and the error fills the sixth column, e.g. "Title","","BOE SDK
                // error: x".
                if (null != error) {
                    // If we encountered an error, then we need to close this
                    // error string, then add a new column
                    detectionMessage = "\",\"" + error;
                }
                file_.write("\"" + type + "\",\"" + id + "\",\"" + cuid + "\",\""
                        + title.replace("\"", "\"\"") + "\",\"" + detectionMessage + "\"\r\n");
                file_.flush();
            } catch (IOException e) {
                // We failed to write out to the file - just print out the
                // message to the standard output.
                System.out.println("Encountered error writing to file: " + logFilename_);
                System.out.println(detectionMessage);
            }
        } else {
            // Display the error message to the user.
            System.out.println(detectionMessage);
        }
    }
}

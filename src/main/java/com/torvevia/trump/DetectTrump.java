/*
 * Reads a CSV list of objects in batches, has TrumpingScanner check each batch's CUIDs, and lets
 * OutputHandler write each result back into the same CSV. After logon, detectTrumping reads whole
 * records until SCAN_LIMIT or end of input and keeps the qualifying {CUID, FieldInfo} pairs. It
 * registers them with OutputHandler before scanning, so callbacks match results in file order.
 * Failures map to negative exit codes.
 */
package com.torvevia.trump;

import com.crystaldecisions.sdk.exception.SDKException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

/*
 * DetectTrump
 *
 * Scans a repository to find granted rights that are canceled out by denied rights.
 */
public class DetectTrump {
    /**
     * Caps the complete records per batch, qualifying or not; e.g. 1200 records make batches of
     * 500, 500 and 200.
     */
    private static final int SCAN_LIMIT = 500;

    /**
     * Exit codes for System.exit, with 0 for success; too few arguments also returns ERR_NO_LOGIN.
     */
    private static final int ERR_NO_LOGIN = -1;
    private static final int ERR_CSV_NOT_FOUND = -2;
    private static final int ERR_IO_ERROR = -3;
    private static final int ERR_SDK_ERROR = -4;
    private static final int ERR_GENERIC_ERROR = -5;

    public static void main(String[] args) {
        System.exit(detectTrumping(args));
    }

    public static int detectTrumping(String[] args) {
        if (args.length < 3) {
            System.out.println("Arguments: <CSV Filename> <Logon Token>"
                + " <# of Objects> <Output Log Filename>");
            return ERR_NO_LOGIN;
        }

        TrumpingScanner scanner = new TrumpingScanner();
        String logFilename = null;
        if (args.length > 3)
            logFilename = args[3];

        OutputHandler outputHandler = new OutputHandler(logFilename);
        if (!scanner.logon(args[1])) {
            outputHandler.logErrorMessage("Could not log in to session.");
            return ERR_NO_LOGIN;
        }

        CSVUtil csv = null;
        try {
            CSVUtil.FieldInfo fieldInfo = null;
            csv = new CSVUtil(args[0]);
            // A non-numeric count throws NumberFormatException, which ends in ERR_GENERIC_ERROR.
            outputHandler.init(csv, Integer.parseInt(args[2]));
            boolean endOfInput = false;
            boolean addToList = false;
            // Kept across batches, so a record repeating the previous CUID is skipped even across
            // a batch boundary.
            String lastCUID = null;
            // Each pass reads and scans one batch that ends on a record boundary.
            while (!endOfInput) {
                LinkedList list = new LinkedList();
                LinkedList cuids = new LinkedList();
                int fieldNum = 0;
                int numObjsRead = 0;
                String cuid = null;
                // numObjsRead rises only at a record end, so a batch always stops on a record
                // boundary and fieldNum can restart at zero.
                while (!endOfInput && numObjsRead < SCAN_LIMIT) {
                    fieldInfo = csv.readField();
                    if (null == fieldInfo) {
                        endOfInput = true;
                        break;
                    }
                    switch (fieldNum) {
                    case 2: // CUID
                        cuid = fieldInfo.field;
                        break;
                    case 4:
                        // Qualifies only when the fifth field is exactly "0" or "1" and the CUID
                        // is non-empty and differs from the previous record's.
                        if (("0".equals(fieldInfo.field) || "1".equals(fieldInfo.field))
                                && null != cuid && cuid.length() > 0 && !cuid.equals(lastCUID))
                            addToList = true;
                        break;
                    // A qualifying record with fewer than eight fields never gets here, so it is
                    // neither scanned nor removed from the progress total.
                    case 7: // Column that receives the scan result
                        if (addToList) {
                            list.addLast(new Object[] { cuid, fieldInfo });
                            cuids.addLast(cuid);
                        }
                        break;
                    }
                    ++fieldNum;
                    if (csv.endOfRecord()) {
                        ++numObjsRead;
                        if (!addToList)
                            outputHandler.decrementNumObjects();
                        fieldNum = 0;
                        addToList = false;
                        lastCUID = cuid;
                    }
                }

                outputHandler.setObjectList(list);
                // setObjectList must run first: it flushes unreported records of the previous
                // batch and primes the iterator the callbacks walk.
                scanner.scan(cuids, outputHandler, true, true, true);
                if (null != scanner.getException())
                    throw scanner.getException();
            }

            // An empty list logs the last batch's records that the scanner did not report.
            outputHandler.setObjectList(new LinkedList());
            System.out.println("100%");
        } catch (FileNotFoundException e) {
            outputHandler.logErrorMessage("CSV file not found: " + args[0]);
            return ERR_CSV_NOT_FOUND;
        } catch (IOException e) {
            String msg = e.getMessage();
            if (null == msg)
                msg = "Unknown error";
            outputHandler.logErrorMessage("Input/output error: " + msg);
            return ERR_IO_ERROR;
        } catch (SDKException e) {
            String msg = e.getMessage();
            if (null == msg)
                msg = "Unknown error";
            outputHandler.logErrorMessage("BOE SDK error: " + msg);
            return ERR_SDK_ERROR;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (null == msg)
                msg = "Unknown exception";
            outputHandler.logErrorMessage(msg);
            return ERR_GENERIC_ERROR;
        } finally {
            scanner.logoff();
            if (null != csv)
                csv.close();
        }

        return 0;
    }
}

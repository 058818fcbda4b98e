/*
 * Writes SQM records to per-record files in the app's private "SQM" directory and copies each
 * write into a size-capped ".txt" log. The one-argument writeSQMRecord consults SqmFilterManager,
 * which can drop or alter the record before it is formatted and written, while the two-argument
 * overload writes XML the caller has already prepared. recordExists and readRecord let callers
 * compare a new record with what is on disk. The singleton keeps the context from its first
 * getInstance call.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.mazuma.wifi.R;

import com.sollevel.sqmfilters.SqmFilterManager;
import com.sollevel.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SQMDataCollector {
    // Singleton instance
    private static SQMDataCollector instance = null;
    private Context context = null;

    private SQMDataCollector(Context context) {
        this.context = context;

        // getDir with MODE_PRIVATE returns a directory that only this app can access; the
        // existence check below logs if it is still missing.
        File sqmDir = context.getDir("SQM", Context.MODE_PRIVATE);
        try {
            if (!sqmDir.exists()) {
                if (!sqmDir.mkdirs())
                    Logger.error("OM.SQMDataCollector", "unable to create SQM directory");
            }
        } catch (Exception ex) {
            Logger.error("OM.SQMDataCollector", String.format("unable to create SQM direcotry %s", ex.getMessage()));
        }
    }

    // write the formatted record to the file indicated by sqmFileName
    private SQM_ERR_CODE writeToDisk(String sqmFileName, boolean append, String sqmLogFileName, String formattedRecord) {
        SQM_ERR_CODE error = null;

        error = SQM_ERR_CODE.ERR_SUCCESS;
        try {
            // The append flag comes from the record: true adds to the file and false replaces it.
            // The log copy is written after the main file is closed; an exception from either
            // write is logged and the method still returns ERR_SUCCESS.
            BufferedWriter bw = new BufferedWriter(new FileWriter(sqmFileName, append));
            bw.write(formattedRecord);
            bw.close();

            appendToFile(formattedRecord, sqmLogFileName + ".txt");
        } catch (Exception ex) {
            Logger.error("OM.SQMDataCollector", String.format("SQM Data Collector: Exception in WriteToDisk %s", ex.getMessage()));
        }

        return error;
    }

    // appends the record to the SQM log file
    private void appendToFile(String formattedRecord, String fileName) throws IOException {

        //check if file size exceeding 50KB, then delete the file and next write will create the new file
        File file = new File(fileName);
        // For example, a log of 50001 bytes is deleted and the new file holds only this record,
        // while 50000 bytes is kept. A missing file has length 0, so the first write simply
        // creates it.
        if (file.length() > 50000) {
            file.delete();
        }
        //open file in append mode and add new record
        BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, true));
        bw.write(formattedRecord);
        bw.close();
    }

    // Singleton implementation
    public static synchronized SQMDataCollector getInstance(Context context) {
        // synchronized, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new SQMDataCollector(context);
        }

        return instance;
    }

    // whether the record file exists on disk
    boolean recordExists(SQMRecord record) {
        File file = new File(record.getFileName(context));
        return file.exists();
    }

    /**
     * Reads the whole record file; a missing file or a read error yields "", the same as an empty
     * file.
     */
    String readRecord(SQMRecord record) {
        String rval = "";

        try {
            StringBuffer sBuff = new StringBuffer(1024);

            char[] buf = new char[1024];
            int nread;

            BufferedReader br = new BufferedReader(new FileReader(record.getFileName(context)));
            while ((nread = br.read(buf)) > 0) {
                sBuff.append(buf, 0, nread);
            }
            br.close();

            rval = sBuff.toString();
        } catch (Exception ex) {
            Logger.error("OM.SQMDataCollector", String.format("SQM Data Collector: Exception in ReadFromDisk %s", ex.getMessage()));
        }

        return rval;
    }

    public SQM_ERR_CODE writeSQMRecord(SQMRecord record) {
        SQM_ERR_CODE error = SQM_ERR_CODE.ERR_SUCCESS;

        if (record == null) {
            error = SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
            return error;
        }

        try {
            //check if the recording is suppose to eliminate the record
            if (SqmFilterManager.getInstance(context).isRecordingDisabled(record)) {
                Logger.info("OM.SQMDataCollector", "SQMFilters has turned off recording of " + record.getRecType() + " : " + record.getSubRecType());
                /*
                 * if the SqmFilterManager suggest, we should not record the record.
                 * Simply return SQM_ERR_CODE.ERR_SUCCESS as error
                 */
                return error;
            }
            // Filters are applied before formatting, so the formatted text reflects any changes
            // they make.
            SqmFilterManager.getInstance(context).applyFilter(record);

            String formattedRecord = record.getFormattedRecord(context);
            // A record that formats to null returns ERR_FAIL and nothing is written.
            if (formattedRecord == null) {
                error = SQM_ERR_CODE.ERR_FAIL;
                return error;
            }

            error = writeToDisk(record.getFileName(context), record.appendFile(), record.getSQMLogFileName(context), formattedRecord);

            // The formatted record is logged only when the production_build resource is false.
            if (!context.getResources().getBoolean(R.bool.production_build)) {
                Logger.info("OM.SQMDataCollector", "formattedRecord: " + formattedRecord);
            }
        } catch (Exception ex) {
            // Any exception, including one from the filter manager or from formatting, is turned
            // into ERR_FAIL.
            error = SQM_ERR_CODE.ERR_FAIL;
        }

        return error;
    }

    /**
     * No null check and no filter pass; the caller supplies the final XML, as SQMClientHelper does
     * after its own filtering.
     */
    public SQM_ERR_CODE writeSQMRecord(SQMRecord sqmRecord, String recordXml) {
        SQM_ERR_CODE err = writeToDisk(sqmRecord.getFileName(context), sqmRecord.appendFile(), sqmRecord.getSQMLogFileName(context), recordXml);
        return err;
    }


}

/*
 * Assembles the XML body of an AddNewData upload request for one case and its data records.
 * Callers add records through addRecord, which creates the shared CaseData on first use. They then
 * call toXml, which wraps the case XML from buildCaseXml and buildRecordsXml in an envelope
 * holding account, password and ExNote. toXml needs at least one addRecord call first, because
 * caseData is only created there.
 */
package app.interchange;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.medical.TagType;

public class AddNewDataRequest {

    public CaseData caseData;
    public String account;
    public String password;
    public String exNote;

    public AddNewDataRequest(String account, String password) {
        this.account = account;
        this.password = password;
    }

    /**
     * The opening tag uses PID when one is set, otherwise the meter type (prefixed TD), extended
     * id and id. addRecord sets only pid, so the meter form needs those fields set directly on
     * caseData.
     */
    private String buildCaseXml() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(caseData.pid)) {
            String voiceXmlHead = String.format("<CaseDData PID=\"%s\">", caseData.pid);
            sb.append(voiceXmlHead);
        } else if (!TextUtils.isEmpty(caseData.meterId)) {
            String voiceXmlHead = String.format("<CaseDData MeterType=\"TD%s\" MeterExID=\"%s\" MeterID=\"%s\">",
                    caseData.meterType, caseData.meterExId, caseData.meterId);
            sb.append(voiceXmlHead);
        }

        sb.append(buildRecordsXml());
        sb.append("</CaseDData>");
        return sb.toString();
    }

    private String buildRecordsXml() {
        StringBuilder sb = new StringBuilder();
        // One DData element per record, in insertion order; DDateTime and DType are always
        // written, the other children only when non-empty.
        for (DataRecord record : caseData.records) {
            String recordXml = String.format("<DData DDataClientID=\"%s\">", record.clientId);
            sb.append(recordXml);
            recordXml = String.format("<DDateTime>%s</DDateTime>", record.dateTime);
            sb.append(recordXml);
            recordXml = String.format("<DType>%s</DType>", record.type);
            sb.append(recordXml);

            if (!TextUtils.isEmpty(record.code)) {
                recordXml = String.format("<DCode>%s</DCode>", record.code);
                sb.append(recordXml);
            }

            if (!TextUtils.isEmpty(record.value)) {
                recordXml = String.format("<DValue>%s</DValue>", record.value);
                sb.append(recordXml);
            }

            if (!TextUtils.isEmpty(record.note)) {
                // CDATA keeps markup characters in note text from being parsed as XML elements.
                recordXml = String.format("<DNote><![CDATA[%s]]></DNote>", record.note);
                sb.append(recordXml);
            }

            if (!TextUtils.isEmpty(record.operatorId)) {
                recordXml = String.format("<OperatorID>%s</OperatorID>", record.operatorId);
                sb.append(recordXml);
            }

            sb.append("</DData>");
        }
        return sb.toString();
    }

    /**
     * Code is kept only for Insulin and Exercise records, and value only for Insulin, Carbohydrate
     * and Exercise; for other types they are dropped even when passed. type must not be null,
     * since equals is called on it. pid counts only on the first call, which creates caseData;
     * pids passed on later calls are ignored.
     */
    public void addRecord(String pid, String clientId, String type, String dateTime, String code, String value, String note) {
        DataRecord record = new DataRecord();
        record.clientId = clientId;
        record.type = type;
        record.dateTime = dateTime;
        if (type.equals(TagType.Insulin.getCode()) || type.equals(TagType.Exercise.getCode())) {
            record.code = code;
        }
        if (type.equals(TagType.Insulin.getCode())
                || type.equals(TagType.Carbohydrate.getCode())|| type.equals(TagType.Exercise.getCode())) {
            record.value = value;
        }
        record.note = note;

        if (caseData == null) {
            caseData = new CaseData();
            caseData.pid = pid;
            caseData.records = new ArrayList<DataRecord>();
        }
        caseData.records.add(record);
    }

    /**
     * The envelope is itself a format string, so every % in the case XML is doubled to come
     * through formatting unchanged, e.g. a note "50%" still reads "50%". An empty exNote writes
     * the value 1 and leaves the third format argument unused, which String.format allows.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<AddNewData>")
                .append("<Account>%s</Account>")
                .append("<Password>%s</Password>")
                .append(TextUtils.isEmpty(exNote)?"<ExNote>1</ExNote>":"<ExNote>%s</ExNote>")
                .append("<ACase>")
                .append(buildCaseXml().replace("%", "%%"))
                .append("</ACase>")
                .append("</AddNewData>");
        return String.format(xml.toString(), TextUtils.htmlEncode(account), TextUtils.htmlEncode(password),exNote);
    }

    public static class CaseData {
        String pid;
        String meterType;
        String meterExId;
        String meterId;

        List<DataRecord> records;
    }

    public static class DataRecord {
        String clientId;
        String type;
        String dateTime;
        String code;
        String value;
        String note;
        String operatorId;
    }
}

/*
 * Builds the XML request that attaches one meter to a case identified by PID. toXml first formats
 * the Meter element and keeps it in meterXml, then fills the envelope with the HTML-encoded
 * account and password, the PID and that element.
 */
package app.interchange;

import android.text.TextUtils;

import app.model.MeterInfo;

public class CaseMeterRequest {


    public String meterXml;
    public String account;
    public String password;
    public String pid;
    public MeterInfo meter;
    public int meterIndex;

    public CaseMeterRequest(String account, String password, String pid, MeterInfo meter, int meterIndex) {
        this.account = account;
        this.password = password;
        this.pid = pid;
        this.meter = meter;
        this.meterIndex = meterIndex;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<AddNewData>")
                .append("<Account>%s</Account>")
                .append("<Password>%s</Password>")
                .append("<ACase>")
                .append("<CaseMeterData PID=\"%s\">%s</CaseMeterData>")
                .append("</ACase>")
                .append("</AddNewData>");
        // MeterExID is written 1-based, so meterIndex 0 becomes 1; MeterType gets the TD prefix,
        // e.g. a type of 3 gives TD3.
        meterXml = String.format(new StringBuilder()
                .append("<Meter>")
                .append("<MeterType>TD%s</MeterType>")
                .append("<MeterExID>%d</MeterExID>")
                .append("<MeterID>%s</MeterID>")
                //GatewayID使用固定值
                .append("<GatewayID>1122334455667788</GatewayID>")
                .append("</Meter>")
                .toString(),
                meter.getMeterType(),
                meterIndex+1,
                meter.getMeterId());
        // meterXml goes in as a format argument, so % characters inside it are not read as
        // specifiers and need no doubling.
        return String.format(xml.toString(), TextUtils.htmlEncode(account), TextUtils.htmlEncode(password),
                pid,
                meterXml);
    }
}

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.medical.ServerResponseCode;

/**
 * Stands in for the telehealth server that the app uploads to (the site chosen in Settings → upload,
 * reached through the prefs TELEHEALTH_URL / TEMP_TELEHEALTH_URL). It listens on 127.0.0.1 and speaks
 * the two formats the app's own code sends:
 * <ul>
 * <li>the gateway ({@code POST .../DeliverData/GatewayAPI.aspx}, TelehealthUploader): key=value lines;
 * it keeps each record and answers "code\r\nGroupID\r\nPatientID\r\nDataSysID" (codes of ServerResponseCode);</li>
 * <li>the data-interchange web service ({@code POST .../WebService/WS_DataInterchangeService.asmx?op=DataInterchange},
 * DataInterchangeTask / InterchangeClient): the SOAP envelope of ApiRequest carrying a request code and the
 * request XML of app/interchange/*Request; it checks account and password, registers cases with their e-mail,
 * answers a forgotten password (F0001) from account and e-mail, keeps meter and diary data, and answers with the
 * result XML (ReCode "00" when done) inside DataInterchangeResult.</li>
 * </ul>
 * Everything it answers is built from what it has received.
 */
public class TelehealthServer {

    /** A case (patient) account. */
    private static class Account {
        String pid;
        String account;
        String password;
        String name;
        String groupId;
        String email = "";
        String type = "P";
        String state = "A";
        final List<Map<String, String>> meters = new ArrayList<>();
    }

    private final HttpServer http;
    private final String groupId;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Map<String, String>> gatewayRecords = new ArrayList<>();
    private final List<Map<String, String>> meterData = new ArrayList<>();
    private final List<Map<String, String>> diaryData = new ArrayList<>();
    private int nextId = 1;

    /** groupId: the care group that the cases of this server belong to. */
    public TelehealthServer(String groupId) throws IOException {
        this.groupId = groupId;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The gateway address as the app's site setting holds it. */
    public String gatewayUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx";
    }

    /** A case account that logs in with its PID and password. */
    public synchronized void addAccount(String pid, String password, String name) {
        newAccount(pid, password, name);
    }

    /** A case account registered with an e-mail address, to which a forgotten password (F0001) is sent. */
    public synchronized void addAccount(String pid, String password, String name, String email) {
        newAccount(pid, password, name).email = email;
    }

    private Account newAccount(String pid, String password, String name) {
        Account a = new Account();
        a.pid = pid;
        a.account = pid;
        a.password = password;
        a.name = name;
        a.groupId = groupId;
        accounts.put(pid, a);
        return a;
    }

    /** The records the gateway has received, each the key=value lines it was sent plus the DataSysID it got. */
    public synchronized List<Map<String, String>> gatewayRecords() {
        return new ArrayList<>(gatewayRecords);
    }

    /** Meter data held through the web service (A0003), by element name (MDataID, PID, MDateTime, MType, MValue1…). */
    public synchronized List<Map<String, String>> meterData() {
        return new ArrayList<>(meterData);
    }

    /** Diary data held through the web service (A0007), by element name (DDataID, PID, DDateTime, DType…). */
    public synchronized List<Map<String, String>> diaryData() {
        return new ArrayList<>(diaryData);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            synchronized (this) {
                if (path.endsWith("/WebService/WS_DataInterchangeService.asmx")) {
                    reply = interchange(body);
                } else {
                    reply = gateway(body);
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- gateway: key=value lines ----

    private String gateway(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : body.split("\r\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        String function = fields.getOrDefault("FunctionName", "");
        if (fields.getOrDefault("GatewayID", "").isEmpty() || fields.getOrDefault("DataType", "").isEmpty()) {
            return ServerResponseCode.ParamsEmpty.getCode();
        }
        String group = fields.getOrDefault("GroupID", "");
        String patient = fields.getOrDefault("PatientID", "");
        if (!patient.isEmpty() && !accounts.containsKey(patient)) {
            return ServerResponseCode.NoMappingAccount.getCode();
        }
        boolean diary = !fields.get("DataType").matches("\\d+");
        String ok = diary ? ServerResponseCode.DiarySuccessful.getCode() : ServerResponseCode.Successful.getCode();
        if (function.equals("ModifyData")) {
            for (Map<String, String> held : gatewayRecords) {
                if (held.get("DataSysID").equals(fields.get("DataSysID"))) {
                    held.putAll(fields);
                    return reply(ok, held.get("GroupID"), held.get("PatientID"), held.get("DataSysID"));
                }
            }
            return ServerResponseCode.RecordContentFail.getCode();
        }
        if (!function.equals("AddNewData")) {
            return ServerResponseCode.NeedParams.getCode();
        }
        for (Map<String, String> held : gatewayRecords) {
            if (sameReading(held, fields)) {
                return reply(ServerResponseCode.AlreadyExistRecord.getCode(), held.get("GroupID"), held.get("PatientID"), held.get("DataSysID"));
            }
        }
        fields.put("GroupID", group);
        fields.put("PatientID", patient);
        fields.put("DataSysID", "G" + (nextId++));
        gatewayRecords.add(fields);
        return reply(ok, group, patient, fields.get("DataSysID"));
    }

    private static boolean sameReading(Map<String, String> held, Map<String, String> fields) {
        for (String key : new String[]{"DeviceID", "DataType", "Year", "Month", "Day", "Hour", "Minute", "Second", "Value1"}) {
            if (!String.valueOf(held.get(key)).equals(String.valueOf(fields.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static String reply(String code, String group, String patient, String sysId) {
        return code + "\r\n" + group + "\r\n" + patient + "\r\n" + sysId + "\r\n";
    }

    // ---- data interchange: SOAP envelope around a request XML ----

    private String interchange(String body) throws Exception {
        Document envelope = parse(body);
        String code = text(envelope.getDocumentElement(), "RequestCode");
        Element request = parse(text(envelope.getDocumentElement(), "RequestXml")).getDocumentElement();
        String result;
        Account caller = login(request);
        if (code.equals("A0001")) {
            result = register(request, caller);
        } else if (code.equals("F0001")) {
            result = forgotPassword(request);
        } else if (caller == null) {
            result = resultOf(code, status(ServerResponseCode.NoMappingAccount.getCode(), "account or password not found"));
        } else if (code.equals("A0002")) {
            result = addMeter(request);
        } else if (code.equals("A0003")) {
            result = addData(request, "MData", "MDataClientID", "MDataID", meterData);
        } else if (code.equals("A0007")) {
            result = addData(request, "DData", "DDataClientID", "DDataID", diaryData);
        } else if (code.equals("M0004")) {
            result = modifyData(request, "MData", "MDataID", meterData);
        } else if (code.equals("M0005")) {
            result = modifyData(request, "DData", "DDataID", diaryData);
        } else if (code.equals("Q0001")) {
            result = queryMeterData(request, caller);
        } else if (code.equals("Q0004")) {
            result = queryMeters(caller);
        } else if (code.equals("Q0005")) {
            result = "<QueryResult>" + status("00", "OK") + "<Acct>" + element("GroupName", caller.groupId)
                    + element("AcctType", caller.type) + element("AcctAuthName", caller.name) + element("AcctState", caller.state) + "</Acct></QueryResult>";
        } else if (code.equals("Q0009")) {
            result = "<QueryResult>" + status("00", "OK") + "<Acct>" + element("AcctGID", caller.groupId)
                    + element("AcctPID", caller.pid) + element("AcctType", caller.type) + "</Acct></QueryResult>";
        } else {
            result = resultOf(code, status(ServerResponseCode.DataTypeInvaild.getCode(), "unknown request " + code));
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<DataInterchangeResponse xmlns=\"http://tempuri.org/\"><DataInterchangeResult>"
                + escape(result)
                + "</DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>";
    }

    /** The result element the app reads for the kind of request: QueryResult (Q…), FunctionResult (F…), else any. */
    private static String resultOf(String code, String content) {
        String name = code.startsWith("Q") ? "QueryResult" : code.startsWith("F") ? "FunctionResult" : "Result";
        return "<" + name + ">" + content + "</" + name + ">";
    }

    /** The account named by the request's Account (its PID or its account name), when the password fits. */
    private Account login(Element request) {
        String name = text(request, "Account");
        String password = text(request, "Password");
        for (Account a : accounts.values()) {
            if ((name.equals(a.pid) || name.equals(a.account)) && password.equals(a.password)) {
                return a;
            }
        }
        return null;
    }

    /** A0001 (AddCaseRequest): a new case account from PID, PAcct, PPwd and the person's data. */
    private String register(Element request, Account caller) {
        String pid = text(request, "PID");
        String account = text(request, "PAcct");
        String password = text(request, "PPwd");
        if (pid.isEmpty() || password.isEmpty()) {
            return "<Result>" + status(ServerResponseCode.ParamsEmpty.getCode(), "PID and password are needed") + "</Result>";
        }
        for (Account a : accounts.values()) {
            if (a.pid.equals(pid) || a.account.equals(account)) {
                return "<Result>" + status(ServerResponseCode.AlreadyExistRecord.getCode(), "account exists") + "</Result>";
            }
        }
        Account a = newAccount(pid, password, (text(request, "PFName") + " " + text(request, "PLName")).trim());
        a.account = account.isEmpty() ? pid : account;
        a.email = text(request, "PEMail");
        String caregiver = caller == null ? "" : caller.pid;
        String caregiverName = caller == null ? "" : caller.name;
        return "<Result>" + status("00", "OK") + element("Caregiver", caregiver) + element("CName", caregiverName) + "</Result>";
    }

    /**
     * F0001 (FunctionRequest): the app sends the account and, in Password, the e-mail given for it; the password
     * goes to that e-mail when it is the account's registered one.
     */
    private String forgotPassword(Element request) {
        String name = text(request, "Account");
        String email = text(request, "Password");
        for (Account a : accounts.values()) {
            if ((name.equals(a.pid) || name.equals(a.account)) && !a.email.isEmpty() && email.equalsIgnoreCase(a.email)) {
                return "<FunctionResult>" + status("00", "password sent") + "</FunctionResult>";
            }
        }
        return "<FunctionResult>" + status(ServerResponseCode.NoMappingAccount.getCode(), "no account with that e-mail") + "</FunctionResult>";
    }

    /** A0002 (CaseMeterRequest): a meter joined to the case PID. */
    private String addMeter(Element request) {
        Element caseMeter = (Element) request.getElementsByTagName("CaseMeterData").item(0);
        Account a = accounts.get(caseMeter.getAttribute("PID"));
        if (a == null) {
            return "<Result>" + status(ServerResponseCode.NoMappingAccount.getCode(), "no such case") + "</Result>";
        }
        Map<String, String> meter = children((Element) caseMeter.getElementsByTagName("Meter").item(0));
        a.meters.add(meter);
        return "<Result>" + status("00", "OK") + element("Caregiver", "") + element("CName", a.name) + "</Result>";
    }

    /** A0003 / A0007: each MData / DData item is kept under a new id; the answer gives client id, id and result per item. */
    private String addData(Element request, String itemTag, String clientIdName, String idName, List<Map<String, String>> store) {
        StringBuilder items = new StringBuilder();
        NodeList list = request.getElementsByTagName(itemTag);
        for (int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            Map<String, String> data = children(item);
            data.put("PID", ((Element) item.getParentNode()).getAttribute("PID"));
            String state = "S";
            String id = null;
            for (Map<String, String> held : store) {
                if (sameData(held, data)) {
                    state = "R";
                    id = held.get(idName);
                }
            }
            if (id == null) {
                id = itemTag.substring(0, 1) + (nextId++);
                data.put(idName, id);
                store.add(data);
            }
            items.append(String.format("<%s %s=\"%s\" %s=\"%s\" %sResult=\"%s\"/>", itemTag,
                    clientIdName, escape(item.getAttribute(clientIdName)), idName, id, itemTag, state));
        }
        return "<Result>" + status("00", "OK") + items + "</Result>";
    }

    private static boolean sameData(Map<String, String> held, Map<String, String> data) {
        Map<String, String> a = new LinkedHashMap<>(held);
        a.keySet().removeIf(k -> k.endsWith("DataID"));
        return a.equals(data);
    }

    /** M0004 / M0005: the items named by MDataID / DDataID take the values sent. */
    private String modifyData(Element request, String itemTag, String idName, List<Map<String, String>> store) {
        StringBuilder items = new StringBuilder();
        NodeList list = request.getElementsByTagName(itemTag);
        for (int i = 0; i < list.getLength(); i++) {
            Element item = (Element) list.item(i);
            String id = item.getAttribute(idName);
            String state = "F";
            for (Map<String, String> held : store) {
                if (id.equals(held.get(idName))) {
                    held.putAll(children(item));
                    String type = item.getAttribute(itemTag.substring(0, 1) + "Type");
                    if (!type.isEmpty()) {
                        held.put(itemTag.substring(0, 1) + "Type", type);
                    }
                    state = "S";
                }
            }
            items.append(String.format("<%s %s=\"%s\" %sResult=\"%s\"/>", itemTag, idName, escape(id), itemTag, state));
        }
        return "<Result>" + status("00", "OK") + items + "</Result>";
    }

    /** Q0001 (QueryDataRequest): the caller's meter data from QSDate to QEDate (yyyy/MM/dd, both days included). */
    private String queryMeterData(Element request, Account caller) {
        String from = text(request, "QSDate");
        String to = text(request, "QEDate");
        StringBuilder items = new StringBuilder();
        for (Map<String, String> held : meterData) {
            String day = held.getOrDefault("MDateTime", "");
            day = day.length() >= 10 ? day.substring(0, 10) : day;
            if (!caller.pid.equals(held.get("PID")) || day.compareTo(from) < 0 || day.compareTo(to) > 0) {
                continue;
            }
            items.append("<MData>").append(element("MDataID", held.get("MDataID")))
                    .append(element("MDateTime", held.get("MDateTime"))).append(element("MType", held.get("MType")))
                    .append(element("MSlot", held.getOrDefault("MSlot", "0")));
            // a value the server does not hold is 0
            for (int v = 1; v <= 3; v++) {
                items.append(element("MValue" + v, held.getOrDefault("MValue" + v, "0")));
            }
            // the summary values go out only as a full set, MValue4 to MValue10
            if (held.keySet().containsAll(List.of("MValue4", "MValue5", "MValue6", "MValue7", "MValue8", "MValue9", "MValue10"))) {
                for (int v = 4; v <= 10; v++) {
                    items.append(element("MValue" + v, held.get("MValue" + v)));
                }
            }
            if (held.containsKey("MNote")) {
                items.append(element("MNote", held.get("MNote")));
            }
            items.append("</MData>");
        }
        return "<QueryResult>" + status("00", "OK") + items + "</QueryResult>";
    }

    /** Q0004: the meters joined to the caller's case. */
    private String queryMeters(Account caller) {
        StringBuilder meters = new StringBuilder();
        for (Map<String, String> meter : caller.meters) {
            meters.append("<Meter>");
            for (Map.Entry<String, String> e : meter.entrySet()) {
                meters.append(element(e.getKey(), e.getValue()));
            }
            meters.append("</Meter>");
        }
        return "<QueryResult>" + status("00", "OK") + "<CaseMeterData>" + meters + "</CaseMeterData></QueryResult>";
    }

    // ---- XML helpers ----

    private static String status(String code, String message) {
        return element("ReCode", code) + element("ReMsg", message);
    }

    /** An element with its text; a value the server does not have leaves the element out. */
    private static String element(String name, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static Map<String, String> children(Element parent) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                map.put(n.getNodeName(), n.getTextContent());
            }
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

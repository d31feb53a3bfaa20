/*
 * Sends coded data-interchange requests through DataInterchangeTask and turns the
 * semicolon-separated key=value replies into handler callbacks or response objects. The
 * asynchronous send methods start a task with this client as listener and the result name
 * ID_DATA_INTER_CHANGE. onResult then maps error strings to error callbacks, gathers known keys
 * into a fixed slot array and calls the handler method for the request code. The Sync methods
 * block on the task and parse the reply with parseResponse, which adds per-record results from
 * parseDataResults. parseMeterData turns a Q0001 reply into measurement records, scaling some
 * values and adding derived records.
 */
package app.interchange;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyrobex.tdlink.hm.R;

import callback.InterchangeListener;
import callback.InterchangeResultHandler;
import app.medical.HbCalculationMode;
import app.medical.PrimaryFlag;
import app.interchange.model.DataResult;
import app.interchange.model.InterchangeResponse;
import app.interchange.model.MeterDataRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterchangeClient implements InterchangeListener {

    private final Context context;
    private InterchangeResultHandler callback;

    public InterchangeClient(Context context, InterchangeResultHandler callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Progress is ignored; only the final result is handled.
     */
    @Override
    public void onProgressUpdate(String requestName, String requestType, Integer... progress) {
    }

    @Override
    public void onResult(String resultName, String requestType, Object result) {
        // A null result produces no callback at all.
        if (result == null) return;
        // Errors arrive as "Error:<kind>" or "Error:ERROR_RESPONSE_CODE:<code>". Splitting on ":"
        // puts the kind at index 1, so "Error:ERROR_RESPONSE_CODE:500" calls
        // onResponseCodeError(500). Any other kind goes to onUnknownError, and the return stops
        // all further parsing.
        if (result.toString().startsWith("Error:")) {
            String r = result.toString();
            if (r.startsWith("Error:")) {
                String[] errorResultArray = r.split(":");
                String strUnkonwError = errorResultArray[1];
                context.getString(R.string.callwebservice_unknow);
                if (strUnkonwError.equals("ERROR_CONNECTION_TIMEOUT")) {
                    this.callback.onConnectionTimeout();
                } else if (strUnkonwError.equals("ERROR_XML_PARSE")) {
                    this.callback.onXmlParseError();
                } else if (strUnkonwError.equals("ERROR_RESPONSE_CODE")) {
                    this.callback.onResponseCodeError(Integer.valueOf(errorResultArray[2]));
                } else {
                    this.callback.onUnknownError();
                }
                return;
            }
        }
        // Only results under this name are parsed; every send method in this class uses it.
        if (resultName.equals("ID_DATA_INTER_CHANGE")) {
            if (this.callback != null) {
                String resultData;
                resultData = result.toString();
                String[] arr = resultData.split(";");
                // Slots by index: 0 ReCode, 1 ReMsg, 2 Caregiver, 3 CName, 4 ReData, 5
                // CaseMeterData, 6 Meter, 7 to 10 meter type, extended id, id and gateway id, 11
                // to 16 GroupName, AcctType, AcctAuthName, AcctState, AcctGID and AcctPID. A key
                // missing from the reply leaves its slot as an empty string rather than null.
                String[] importantList = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
                Log.e("0911", "resultData=" + resultData);
                // Each item goes to the first key whose text it contains, and its value is
                // everything after the first '=', e.g. "ReCode=00" gives "00". A repeated key
                // overwrites slots 0 to 6, but is appended to slots 7 to 16.
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i].contains("ReCode")) {
                        importantList[0] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("ReMsg")) {
                        importantList[1] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("Caregiver")) {//看護者帳號
                        importantList[2] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("CName")) {//看護者暱稱
                        importantList[3] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("ReData=")) {
                        importantList[4] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("CaseMeterData=")) {
                        importantList[5] = arr[i].substring(arr[i].indexOf('=') + 1);
                    }
                    else if (arr[i].contains("Meter=")) {
                        importantList[6] = arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("MeterType=")) {
                        // Meter fields repeat once per meter, so each value is appended with a
                        // trailing comma.
                        importantList[7] = importantList[7] + arr[i].substring(arr[i].indexOf('=') + 1) + ",";
                    } else if (arr[i].contains("MeterExID=")) {
                        importantList[8] = importantList[8] + arr[i].substring(arr[i].indexOf('=') + 1) + ",";
                    } else if (arr[i].contains("MeterID=")) {
                        importantList[9] = importantList[9] + arr[i].substring(arr[i].indexOf('=') + 1) + ",";
                    } else if (arr[i].contains("GatewayID=")) {
                        importantList[10] = importantList[10] + arr[i].substring(arr[i].indexOf('=') + 1) + ",";
                    }
                    else if (arr[i].contains("GroupName=")) {
                        // These account fields are appended without a separator, so a repeated key
                        // would run its values together.
                        importantList[11] = importantList[11] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctType=")) {
                        importantList[12] = importantList[12] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctAuthName=")) {
                        importantList[13] = importantList[13] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctState=")) {
                        importantList[14] = importantList[14] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctGID=")) {
                        importantList[15] = importantList[15] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctPID=")) {
                        importantList[16] = importantList[16] + arr[i].substring(arr[i].indexOf('=') + 1);
                    } else if (arr[i].contains("AcctType=")) {
                        importantList[17] = importantList[17] + arr[i].substring(arr[i].indexOf('=') + 1);
                    }
                    else if (arr[i].contains("AcctWithdraw=")) {       //撤銷資料
                        // A withdrawn account (value W) replaces the code and message with 43 and
                        // the localized text. A ReCode or ReMsg item later in the reply would
                        // overwrite them again.
                        String appCancel = arr[i].substring(arr[i].indexOf('=') + 1);
                        if (appCancel.equals("W")) {
                            importantList[0] = "43";
                            importantList[1] = context.getString(R.string.withdrawAcc);
                        }
                    }

                }

                //MeterType、MeterExID、MeterID、GatewayID可能有多筆=>刪除結尾多餘","
                for (int i = 7; i <= 10; i++) {
                    // For example, two MeterID items A and B build "A,B,", which becomes "A,B".
                    if (importantList[i].endsWith(",")) {
                        importantList[i] = importantList[i].substring(0, importantList[i].length() - 1);
                    }
                }

                // The request code chosen at send time picks which slots reach the handler. Codes
                // not listed here, such as A0007, A0003, M0004 and M0005, produce no callback.
                if (requestType.equals("A0001")) {
                    this.callback.onA0001Result(importantList[0], importantList[1], importantList[2], importantList[3]);
                } else if (requestType.equals("A0005")) {
                    this.callback.onA0005Result(importantList[0], importantList[1], importantList[2], importantList[3]);
                }
                else if (requestType.equals("Q0004")) {
                    this.callback.onQ0004Result(importantList[0], importantList[1], importantList[4],
                            importantList[5], importantList[6], importantList[7], importantList[8], importantList[9], importantList[10]);
                }
                else if (requestType.equals("Q0005")) {
                    this.callback.onQ0005Result(importantList[0], importantList[1], importantList[4],
                            importantList[11], importantList[12], importantList[13], importantList[14]);
                }
                else if (requestType.equals("Q0009")) {
                    this.callback.onQ0009Result(importantList[0], importantList[1], importantList[4],
                            importantList[15], importantList[16], importantList[12]);
                }
                else if (requestType.equals("A0002")) {
                    this.callback.onA0002Result(importantList[0], importantList[1], importantList[2], importantList[3]);
                } else if (requestType.equals("Q0001")) {
                    // Records are parsed from the whole raw reply only when the code is "00";
                    // otherwise the handler receives null.
                    this.callback.onQ0001Result(importantList[0].equals("00") ? parseMeterData(result.toString()) : null);
                } else if (requestType.equals("F0001")) {
                    this.callback.onF0001Result(importantList[0], importantList[1]);
                }
            }
        }
    }

    /**
     * Each call builds a new task because an AsyncTask instance runs only once; the reply returns
     * through onResult as an A0002 result.
     */
    public void sendDataRequest(String url, boolean displayErrorDialog, boolean displayOKDialog) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "A0002",
                url, this, displayErrorDialog, displayOKDialog);
        task.execute();
    }

    /**
     * The reply is cut at each "MDataID=", and chunk 0, the header before the first record, is
     * skipped. The text of each remaining chunk up to the first ';' is its data id, so
     * "ReCode=00;MDataID=7;MType=1;..." gives a record with id "7".
     */
    public ArrayList parseMeterData(String result) {
        ArrayList<MeterDataRecord> mdrlist = new ArrayList<>();
        String[] resultStringArray = result.split("MDataID=");
        for (int i = 0; i < resultStringArray.length; i++) {
            if (i == 0) {

            } else {
                String[] resultStringArrayDetail = resultStringArray[i].split(";");
                ArrayList<String> endSummary = new ArrayList<>();
                MeterDataRecord meterDataRecord = new MeterDataRecord();
                if (resultStringArrayDetail.length > 0) {
                    meterDataRecord.setDataId(resultStringArrayDetail[0]);
                }

                // Items are matched with contains, first hit wins; "MValue10=" does not contain
                // "MValue1=", so those two stay apart.
                for (int k = 0; k < resultStringArrayDetail.length; k++) {
                    if (resultStringArrayDetail[k].contains("MDateTime=")) {
                        meterDataRecord.setDateTime(resultStringArrayDetail[k].replace("MDateTime=", ""));
                    } else if (resultStringArrayDetail[k].contains("MType=")) {
                        meterDataRecord.setType(resultStringArrayDetail[k].replace("MType=", ""));
                    } else if (resultStringArrayDetail[k].contains("MSlot=")) {
                        String slot = null;
                        //類型為1時，時段1、8、9不顯示
                        if (meterDataRecord.getType().equals("1")) {
                            slot = resultStringArrayDetail[k];
                            slot=slot.replace("MSlot=", "");
                            if (slot.equals("1") ||slot.equals("8") || slot.equals("9")) {
                                slot = "";
                                meterDataRecord.setSlot(slot);
                                continue;
                            }
                        } else {
                            slot = resultStringArrayDetail[k];
                        }
                        meterDataRecord.setSlot(slot.replace("MSlot=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue1=")) {
                        meterDataRecord.setValue1(resultStringArrayDetail[k].replace("MValue1=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue2=")) {
                        meterDataRecord.setValue2(resultStringArrayDetail[k].replace("MValue2=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue3=")) {
                        meterDataRecord.setValue3(resultStringArrayDetail[k].replace("MValue3=", ""));
                    } else if (resultStringArrayDetail[k].contains("MNote=")) {//特殊註記:
                        meterDataRecord.setNote(resultStringArrayDetail[k].replace("MNote=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue7=")) {
                        // MValue4 to MValue10 are collected in the order they appear in the reply,
                        // not by their number.
                        endSummary.add(resultStringArrayDetail[k].replace("MValue7=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue6=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue6=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue4=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue4=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue5=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue5=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue8=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue8=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue9=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue9=", ""));
                    } else if (resultStringArrayDetail[k].contains("MValue10=")) {
                        endSummary.add(resultStringArrayDetail[k].replace("MValue10=", ""));
                    }
                }
                // With seven or more collected values, list positions 3, 2, 0, 1, 4, 5, 6 are
                // joined. If the reply lists MValue4 to MValue10 in order, the summary reads "
                // ~v7-v6-v4-v5-v8-v9-v10". With fewer than seven it is " ~0-0-0-0-0-0-0".
                meterDataRecord.setSummary(endSummary.size() >= 7 ? String.format(" ~%s-%s-%s-%s-%s-%s-%s", endSummary.get(3), endSummary.get(2), endSummary.get(0), endSummary.get(1), endSummary.get(4), endSummary.get(5), endSummary.get(6)) : String.format(" ~%s-%s-%s-%s-%s-%s-%s", "0", "0", "0", "0", "0", "0", "0"));

                // before and after hold values moved out of this record so they can be emitted
                // below as separate type 16 and type 15 records; empty means nothing was moved.
                String before = "";
                String after = "";

                // A value1 that is not numeric in the scaled types throws NumberFormatException
                // out of this method. As an example for type 11, "1.5" becomes "45.0".
                if (!meterDataRecord.getType().equals("1")) {
                    if (meterDataRecord.getType().equals("17")) {
                        double value = Double.valueOf(meterDataRecord.getValue1());
                        value = value * 9.008000373840332;
                        meterDataRecord.setValue1(String.valueOf(value));

                    } else if (meterDataRecord.getType().equals("11")) {
                        double value = Double.valueOf(meterDataRecord.getValue1());
                        value = value * 30;
                        meterDataRecord.setValue1(String.valueOf(value));
                    } else if (meterDataRecord.getType().equals("15")) {
                        meterDataRecord.setValue1(String.valueOf(Double.valueOf(meterDataRecord.getValue1()) * 10));
                        Log.e("777", "5=" + meterDataRecord.getType() + "|" + meterDataRecord.getValue1());
                    } else if (meterDataRecord.getType().equals("16")) {
                        // Type 16 records are marked primary, and a nonzero value3 is multiplied
                        // by 10, moved into after and reset to "0".
                        meterDataRecord.setFlag(String.valueOf(PrimaryFlag.isPrimary.getValue()));

                        if (!meterDataRecord.getValue3().equals("0")) {
                            meterDataRecord.setValue3(String.valueOf(Float.valueOf(meterDataRecord.getValue3()) * 10));
                            after = meterDataRecord.getValue3();
                            meterDataRecord.setValue3("0");
                        }
                    } else {
                        Log.e("777", "3=" + meterDataRecord.getType() + "|" + meterDataRecord.getValue1() + "|" + meterDataRecord.getValue2() + "|" + meterDataRecord.getValue3());
                    }
                } else {
                    // For type 1, when value2 or value3 is nonzero, value2 moves into before and
                    // value3 times 10 into after, and both are reset to "0". For example, value2
                    // "5" and value3 "0.5" give before "5" and after "5.0".
                    if (!meterDataRecord.getValue2().equals("0") || !meterDataRecord.getValue3().equals("0")) {
                        before = meterDataRecord.getValue2();
                        meterDataRecord.setValue3(String.valueOf(Float.valueOf(meterDataRecord.getValue3()) * 10));
                        after = meterDataRecord.getValue3();
                        meterDataRecord.setValue2("0");
                        meterDataRecord.setValue3("0");
                    } else {
                        Log.e("777", "2=" + meterDataRecord.getValue1() + "|" + meterDataRecord.getValue2() + "|" + meterDataRecord.getValue3());
                    }
                }


                //已有相同的類型1或7量測資料則不重複加入
                boolean exist = false;
                // The comparison runs after the moves above, so a type 1 reading is matched on its
                // zeroed value2 and value3. A match against an earlier type 1 or 7 record with
                // equal values and key drops this record along with any derived ones.
                for (MeterDataRecord t : mdrlist) {
                    if (t.getType().equals("1") || t.getType().equals("7")) {
                        if (t.getValue1().equals(meterDataRecord.getValue1()) && t.getValue2().equals(meterDataRecord.getValue2()) && t.getValue3().equals(meterDataRecord.getValue3()) && t.getKey().equals(meterDataRecord.getKey())) {
                            exist = true;
                            break;
                        }
                    }
                }
                if (!exist) {
                    // Derived records are added ahead of the original. If clone throws, none of
                    // this record's entries reach the list, the original included.
                    try {
                        // An after of "", "0" or "0.0" adds nothing. Otherwise a clone typed 15,
                        // with value1 65535 and the NEEDCalculateHB flag, is added.
                        if (after.equals("") || after.equals("0") || after.equals("0.0")) {

                        } else {
                            //另外加入一筆類型15的資料
                            MeterDataRecord meterDataRecord2 = new MeterDataRecord();
                            meterDataRecord2 = (MeterDataRecord) meterDataRecord.clone();
                            meterDataRecord2.setType("15");
                            meterDataRecord2.setValue1(String.valueOf(65535));
                            meterDataRecord2.setFlag(String.valueOf(HbCalculationMode.NEEDCalculateHB.getValue()));
                            mdrlist.add(meterDataRecord2);
                        }
                        // A before that is non-empty and not "0" yields a clone typed 16 that
                        // holds it as value1 and is flagged not primary.
                        if (before.equals("") || before.equals("0")) {

                        } else {
                            //另外加入一筆類型16的資料
                            MeterDataRecord meterDataRecord2 = new MeterDataRecord();
                            meterDataRecord2 = (MeterDataRecord) meterDataRecord.clone();
                            meterDataRecord2.setType("16");
                            meterDataRecord2.setValue1(before);
                            meterDataRecord2.setFlag(String.valueOf(PrimaryFlag.notPrimary.getValue()));
                            mdrlist.add(meterDataRecord2);
                        }
                        mdrlist.add(meterDataRecord);
                    } catch (CloneNotSupportedException e) {
                    }
                }

            }
        }
        return mdrlist;
    }

    /**
     * Blocks the caller until the task finishes via get(), then parses the returned string. An
     * interruption or a failure inside the task is rethrown as RuntimeException. The other Sync
     * methods follow the same steps and differ only in request code.
     */
    public InterchangeResponse sendA0007Sync(String url) {
        AsyncTask<String, Integer, String> task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "A0007",
                url, this, false, false);

        try {
            String resultStr = (String) task.execute().get();
            InterchangeResponse response = parseResponse(resultStr);
            return response;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public InterchangeResponse sendA0003Sync(String url) {
        AsyncTask<String, Integer, String> task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "A0003",
                url, this, false, false);

        try {
            String resultStr = (String) task.execute().get();
            InterchangeResponse response = parseResponse(resultStr);
            return response;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public InterchangeResponse sendM0005Sync(String url) {
        AsyncTask<String, Integer, String> task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "M0005",
                url, this, false, false);

        try {
            String resultStr = (String) task.execute().get();
            InterchangeResponse response = parseResponse(resultStr);
            return response;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public InterchangeResponse sendM0004Sync(String url) {
        AsyncTask<String, Integer, String> task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "M0004",
                url, this, false, false);

        try {
            String resultStr = (String) task.execute().get();
            InterchangeResponse response = parseResponse(resultStr);
            return response;
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns at once; the A0005 reply reaches the handler through onResult.
     */
    public void sendA0005(String url, boolean displayErrorDialog, boolean displayOKDialog) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "A0005",
                url, this, displayErrorDialog, displayOKDialog);
        task.execute();
    }

    public ArrayList<DataResult> parseDataResults(String resultStr) {
        // The first alternative matches records that carry a client id, e.g.
        // "DDataClientID=3;DDataID=A1;DDataResult=S", and the second matches records without one.
        // find resumes after each match, so no record is counted twice, and group 1 or 2 holds
        // whichever alternative matched.
        String patternString = "([A-Z]DataClientID=\\d+;[A-Z]DataID=[A-Z0-9]*;[A-Z]DataResult=[A-Z])|([A-Z]DataID=[A-Z0-9]*;[A-Z]DataResult=[A-Z])";


        Pattern r = Pattern.compile(patternString);

        Matcher m = r.matcher(resultStr);

        List<String> matches = new ArrayList<>();
        while (m.find()) {
            matches.add(m.group(1) != null ? m.group(1) : m.group(2));
        }

        ArrayList dataResults = new ArrayList<>();
        for (String s : matches) {
            String[] items = s.split(";");
            DataResult dataResult = new DataResult();
            for (String item : items) {
                // ClientID is tested first, and "DataClientID=" does not contain "DataID=", so the
                // branches never overlap. The example gives client id 3, data id "A1" and result
                // "S"; a record without a client id leaves it unset.
                if (item.contains("DataClientID=")) {
                    dataResult.setClientId(Integer.parseInt(item.substring(item.indexOf('=') + 1)));
                } else if (item.contains("DataID=")) {
                    dataResult.setDataId(item.substring(item.indexOf('=') + 1));
                } else if (item.contains("DataResult=")) {
                    dataResult.setDataResult(item.substring(item.indexOf('=') + 1));
                }
            }
            dataResults.add(dataResult);
        }

        return dataResults;
    }

    public InterchangeResponse parseResponse(String resultStr) {

        // Keys are found with contains and the value is the text after the first '='; a repeated
        // key keeps its last value. The whole string is then scanned again for per-record results.
        String[] items = resultStr.split(";");
        InterchangeResponse response = new InterchangeResponse();
        for (String item : items) {
            if (item.contains("ReCode")) {
                response.setCode(item.substring(item.indexOf('=') + 1));
            } else if (item.contains("ReMsg")) {
                response.setMessage(item.substring(item.indexOf('=') + 1));
            } else if (item.contains("ReData"))
                response.setData(item.substring(item.indexOf('=') + 1));
        }

        response.setDataResults(parseDataResults(resultStr));

        return response;
    }

    /**
     * A0001, A0002 and A0005 pass the dialog flags through; the Q and F requests always run with
     * both off.
     */
    public void sendA0001(String url, boolean displayErrorDialog, boolean displayOKDialog) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "A0001",
                url, this, displayErrorDialog, displayOKDialog);
        task.execute();
    }

    public void sendQ0001(String url) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "Q0001",
                url, this, false, false);
        task.execute();
    }

    public void sendQ0004(String url) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "Q0004",
                url, this, false, false);
        task.execute();
    }

    public void sendQ0005(String url) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "Q0005",
                url, this, false, false);
        task.execute();
    }

    public void sendQ0009(String url) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "Q0009",
                url, this, false, false);
        task.execute();
    }

    public void sendF0001(String url) {
        DataInterchangeTask task = new DataInterchangeTask(context, "ID_DATA_INTER_CHANGE", "DataInterchange",
                "F0001",
                url, this, false, false);
        task.execute();
    }
}

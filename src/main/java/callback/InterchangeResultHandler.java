package callback;

import java.util.ArrayList;

import app.interchange.model.MeterDataRecord;

/**
 * Results of the data-interchange web service calls, as InterchangeClient hands them on:
 * the error kinds first, then one method per request code with the fields read from the reply.
 */
public interface InterchangeResultHandler {
    void onConnectionTimeout();

    void onXmlParseError();

    void onResponseCodeError(int errorCode);

    void onUnknownError();

    void onA0001Result(String code, String message, String caregiver, String caregiverName);

    void onA0002Result(String code, String message, String caregiver, String caregiverName);

    void onA0005Result(String code, String message, String caregiver, String caregiverName);

    void onQ0001Result(ArrayList<MeterDataRecord> meterDataRecords);

    void onQ0004Result(String code, String message, String data, String caseMeterData, String meter, String meterType, String meterExId, String meterId, String gatewayId);

    void onQ0005Result(String code, String message, String data, String groupName, String acctType, String acctAuthName, String acctState);

    void onQ0009Result(String code, String message, String data, String acctGid, String acctPid, String acctType);

    void onF0001Result(String code, String message);
}

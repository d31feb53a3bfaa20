/*
 * Pairs each outcome with a unique code string, mixing three- and four-digit forms such as "200"
 * and "2000"; compare whole strings, since one code can be a prefix of another.
 */
package app.medical;

public enum ServerResponseCode {
    Successful("200"),
    DiarySuccessful("2000"),
    NoMappingAccount("2002"),
    AlreadyExistRecord("2003"),
    MeasureDateFormatInvaild("2004"),
    RecordContentFormatError("400"),
    RecordContentFail("4001"),
    DataTypeInvaild("4004"),
    ParsingContentFail("4005"),
    ParamsEmpty("4006"),
    NeedParams("4007"),
    DecryptionFail("4008"),
    OtherError("4010"),
    ServerFail("500");

    private final String code;

    ServerResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

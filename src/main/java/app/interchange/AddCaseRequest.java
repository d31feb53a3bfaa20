/*
 * Builds the XML body of an AddNewData request that registers one case: the constructor only
 * stores the values, and toXml first assembles a template with %s slots and then fills them in a
 * single String.format call. Each value is HTML-encoded before it is formatted in, so the
 * arguments must follow the slot order exactly. diaTypeOmitted decides both whether the PDiaType
 * slot exists and how many arguments are passed.
 */
package app.interchange;

public class AddCaseRequest {
	public String account;
	public String password;
	
	public String pid;
	public String pAcct;
	public String pPwd;
	public String fName;
	public String lName;
	public String birthday;
	public String sex;
	public String height;
	public String email;
	/**
	 * 起床時間<br/>
	 * PTGetup時間 格式如08:00
	 */
	public String getUp;
	/**
	 * 早餐時間<br/>
	 * PTBreakfast時間 格式如08:00
	 */
	public String breakfast;
	/**
	 * 午餐時間<br/>
	 * PTLunch時間 格式如12:00
	 */
	public String lunch;
	/**
	 * 晚餐時間<br/>
	 * PTDinner時間 格式如18:00
	 */
	public String dinner;
	/**
	 * 睡眠時間<br/>
	 * PTSleep時間 格式如22:00
	 */
	public String sleep;
	
	/**
	 * 僅有在 3.附近門診 時需填入，<br/>
	 * 其餘狀況請留空白。
	 */
	public String diaType;
	
	private boolean raceOmitted;
	private boolean nameOmitted;
	private boolean diaTypeOmitted;

	public AddCaseRequest(String account, String password, String pid,
			String pAcct, String pPwd, String birthday, String sex,
			String email, String height, String getUp, String breakfast,
			String lunch, String dinner, String sleep, String fName,
			String lName, String diaType, boolean raceOmitted, boolean nameOmitted,
			boolean diaTypeOmitted) {
		super();
		this.account = account;
		this.password = password;
		this.pid = pid;
		this.pAcct = pAcct;
		this.pPwd = pPwd;
		this.birthday = birthday;
		this.sex = sex;
		this.email = email;
		this.height = height;
		this.getUp = getUp;
		this.breakfast = breakfast;
		this.lunch = lunch;
		this.dinner = dinner;
		this.sleep = sleep;
		this.fName = fName;
		this.lName = lName;
		this.diaType = diaType;
		this.raceOmitted = raceOmitted;
		this.nameOmitted = nameOmitted;
		// A4獨立選項，需忽略糖分相關的欄位
		this.diaTypeOmitted = diaTypeOmitted;
	}

	public String toXml(String psaId) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		builder.append("<AddNewData>");
		builder.append("<Account>%s</Account>");
		builder.append("<Password>%s</Password>");
		builder.append("<ACase>");
		builder.append("<Case>");
		builder.append("<PID>%s</PID>"); // 身分證字號
		builder.append("<PAcct>%s</PAcct>"); // Email
		builder.append("<PPwd>%s</PPwd>"); // 密碼
		// TextUtils.isEmpty skips this element for both a null and an empty psaId. The value is
		// formatted here rather than later, and its '%' signs are doubled because the result
		// becomes part of the template read by the final String.format.
		if (!android.text.TextUtils.isEmpty(psaId)) {
			// A8：傳入讀取A3、A4之文字描述（A8內容長度不可超過，否則無效）
			// @example PSAID為Y8,QCC1,QCC222,QCC333評估描述
			builder.append(String.format("<PSAID>%s</PSAID>", escapeXml(psaId).replace("%", "%%"))); 
		}
		// These elements are always sent empty and carry no slot, so they do not shift the
		// argument order below.
		builder.append("<PTZ></PTZ>");
		builder.append("<PName></PName>"); // 姓名(中文)
		builder.append("<PFName>%s</PFName>"); // 姓名(英文)
		builder.append("<PLName>%s</PLName>");
		builder.append("<PBirthday>%s</PBirthday>"); // 生日
		builder.append("<PSex>%s</PSex>"); // 性別 0為女性 1為男性
		builder.append("<PHeight>%s</PHeight>"); // 身高
		builder.append("<PWeight></PWeight>"); // 體重
		builder.append("<PTel1></PTel1>"); // 手機號碼
		builder.append("<PTel2></PTel2>"); // 家中電話
		builder.append("<PEMail>%s</PEMail>"); // Email
		builder.append("<PTGetUp>%s</PTGetUp>"); // 起床時間
		builder.append("<PTBreakfast>%s</PTBreakfast>"); // 早餐時間
		builder.append("<PTLunch>%s</PTLunch>"); // 午餐時間
		builder.append("<PTDinner>%s</PTDinner>"); // 晚餐時間
		builder.append("<PTSleep>%s</PTSleep>"); // 睡眠時間
		builder.append("<PAddr></PAddr>"); // 地址
		// The template writes a literal 0 before the slot, so a diaType of 2 is sent as 02. With
		// diaTypeOmitted set, the whole element is dropped.
		if (!diaTypeOmitted) {
			// 0:fbs typeI, 1:fbs typeII, 2:t2dm onOAH, 3:t2dm onOAH_Ins, 4:t2dm onIns
			builder.append("<PDiaType DTNote=\"\">0%s</PDiaType>"); // 問題列表
		}
		// 6:wrist 7:vertebrae 8:hip 9:forearm 10:other 族群
		builder.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
		builder.append("</Case>");
		builder.append("</ACase>");
		builder.append("</AddNewData>");
		// A4獨立選項，需忽略糖分相關的欄位
		String s;
		// Seventeen arguments are passed when PDiaType is present and sixteen when it is not. A
		// missing argument makes String.format throw, so any slot added or removed above must be
		// mirrored in both calls. A null field prints as the text null.
		if (!diaTypeOmitted) {
			s = String.format(builder.toString(), escapeXml(account), escapeXml(password), escapeXml(pid), escapeXml(pAcct),
					escapeXml(pPwd), escapeXml(fName), escapeXml(lName), escapeXml(birthday), escapeXml(sex), escapeXml(height), escapeXml(email),
					escapeXml(getUp), escapeXml(breakfast), escapeXml(lunch), escapeXml(dinner), escapeXml(sleep), escapeXml(diaType));
		} else {
			s = String.format(builder.toString(), escapeXml(account), escapeXml(password), escapeXml(pid), escapeXml(pAcct),
					escapeXml(pPwd), escapeXml(fName), escapeXml(lName), escapeXml(birthday), escapeXml(sex), escapeXml(height), escapeXml(email),
					escapeXml(getUp), escapeXml(breakfast), escapeXml(lunch), escapeXml(dinner), escapeXml(sleep));
		}
		return s;
	}
	
	/**
	 * Escapes XML-special characters such as < and & with Android's htmlEncode; null passes
	 * through unchanged.
	 */
	private static String escapeXml(String value) {
		return value == null ? null : android.text.TextUtils.htmlEncode(value);
	}
}

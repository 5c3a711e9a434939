/*
 * Builds the request urls for the LMS mobile services and turns their xml replies into lists, maps
 * and objects. Url builders read the puid and school id from the app's private preferences through
 * pref and pass every value through enc, so a missing preference becomes an empty parameter.
 * Gateway builders instead give null when no puid is stored, and withUrl carries that null
 * through. Parsers collect one object per matching child element, in reply order.
 */
package garratia.anl.Utility;

import android.content.Context;

import garratia.anl.Objects.Announcement;
import garratia.anl.Objects.DspClass;
import garratia.anl.Objects.Level;
import garratia.anl.Objects.MSGAttachmentMobile;
import garratia.anl.Objects.User;

import org.w3c.dom.Element;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Urls of the LMS requests and parsers of its xml replies. puid and school come from the
 * preferences saved at login.
 */
public class DataManager {

	/**
	 * Plain and secure bases; authentication and gateway pages use the secure one.
	 */
	private static final String BASE = "http://lms.example/";
	private static final String SECURE_BASE = "https://lms.example/";

	public static String getSchoolInstanceUrl(String account) {
		return BASE + "mobile/SchoolInstance.ashx?userid=" + enc(account);
	}

	/**
	 * Both values are url-encoded, so characters such as '+', '/' and '=' in the cipher text
	 * survive the query string.
	 */
	public static String getURL_AuthenticateAESAndroid(Context context, String cipher, String instance) {
		return SECURE_BASE + "mobile/AuthenticateAES.ashx?instance=" + enc(instance) + "&data=" + enc(cipher);
	}

	//Texts of the root's child elements, in order
	public static ArrayList<String> parseXML_LoginReply(String xml) {
		ArrayList<String> results = new ArrayList<String>();
		for (Element e : XMLParser.getChildren(XMLParser.getRoot(xml), null)) {
			results.add(e.getTextContent());
		}
		return results;
	}

	public static String getUserPermissionUrl(Context context) {
		return BASE + "mobile/MenuPermission.ashx?" + puidAndSchool(context);
	}

	//The disabled menu keys
	public static List<String> parseXml4Menu(String xml) {
		List<String> disabled = new ArrayList<String>();
		for (Element e : XMLParser.getChildren(XMLParser.getRoot(xml), "Disabled")) {
			disabled.add(e.getTextContent());
		}
		return disabled;
	}

	public static String getNumUrl(Context context) {
		return BASE + "mobile/UnreadCount.asmx?puid=" + enc(pref(context, "puid"));
	}

	//Menu title -> unread count
	public static Map<String, String> parseXml4UnreadCountCheck(String xml) {
		// When two Count elements share a title the later one wins; a missing title attribute is
		// stored under "", as DOM getAttribute returns an empty string for it.
		Map<String, String> counts = new HashMap<String, String>();
		for (Element e : XMLParser.getChildren(XMLParser.getRoot(xml), "Count")) {
			counts.put(e.getAttribute("title"), e.getTextContent());
		}
		return counts;
	}

	//null when nobody is logged in
	public static String getURL_LogonGatewayDirect(Context context, String app) {
		return gateway(context, "LogonGateway.aspx", app);
	}

	public static String getURL_LogonGatewayDirect(Context context, String app, String url) {
		return withUrl(getURL_LogonGatewayDirect(context, app), url);
	}

	/**
	 * Built like the url form of getURL_LogonGatewayDirect, but on the HTML gateway page.
	 */
	public static String getURL_LogonGatewayDirectForHTML(Context context, String app, String url) {
		return withUrl(gateway(context, "LogonGatewayHTML.aspx", app), url);
	}

	public static String getURL4RMS(Context context, String app) {
		return gateway(context, "RMSGateway.aspx", app);
	}

	public static String getVersionCheckingURL(Context context) {
		return BASE + "mobile/AppVersion.ashx?platform=android";
	}

	//Text of the root element
	public static String parseXml4String(String xml) {
		Element root = XMLParser.getRoot(xml);
		// A reply with no root element gives "" rather than null.
		return root == null ? "" : root.getTextContent();
	}

	public static String getUrlUserInfo(Context context) {
		return BASE + "mobile/UserInfo.ashx?puid=" + enc(pref(context, "puid"));
	}

	//null when the reply cannot be parsed
	public static User parseXML_UserInfo(Context context, String xml) {
		Element root = XMLParser.getRoot(xml);
		if (root == null) {
			return null;
		}
		User user = new User();
		user.setUserName(XMLParser.getChildText(root, "UserName"));
		user.setUserAvatar(XMLParser.getChildText(root, "UserAvatar"));
		return user;
	}

	public static String getAnnouncementListUrl(Context context) {
		return BASE + "mobile/Announcements.ashx?puid=" + enc(pref(context, "puid"));
	}

	//null when the reply cannot be parsed
	public static ArrayList<Announcement> parseXml4Announcement(String xml) {
		Element root = XMLParser.getRoot(xml);
		if (root == null) {
			return null;
		}
		ArrayList<Announcement> announcements = new ArrayList<Announcement>();
		for (Element e : XMLParser.getChildren(root, "Announcement")) {
			Announcement announcement = new Announcement();
			announcement.setId(XMLParser.getChildText(e, "Id"));
			announcement.setTitle(XMLParser.getChildText(e, "Title"));
			announcement.setAuthor(XMLParser.getChildText(e, "Author"));
			announcement.setAuthorPhotoUrl(XMLParser.getChildText(e, "AuthorPhoto"));
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
			// or null, gives false.
			announcement.setRead(Boolean.parseBoolean(XMLParser.getChildText(e, "Read")));
			// A count that is not an integer, for example "2a", gives 0 instead of failing the
			// whole list.
			try {
				announcement.setAttachCount(Integer.parseInt(XMLParser.getChildText(e, "AttachCount")));
			} catch (NumberFormatException ex) {
				announcement.setAttachCount(0);
			}
			// Each announcement gets its own attachment list, empty when it has no Attachment
			// children.
			ArrayList<MSGAttachmentMobile> attachments = new ArrayList<MSGAttachmentMobile>();
			for (Element a : XMLParser.getChildren(e, "Attachment")) {
				MSGAttachmentMobile attachment = new MSGAttachmentMobile();
				attachment.setFileName(XMLParser.getChildText(a, "FileName"));
				attachment.setUrl(XMLParser.getChildText(a, "Url"));
				attachment.setAttachType(XMLParser.getChildText(a, "AttachType"));
				attachments.add(attachment);
			}
			announcement.setAttachments(attachments);
			announcements.add(announcement);
		}
		return announcements;
	}

	public static String getURL4Announcement(Context context, String app, String id) throws UnsupportedEncodingException {
		// The id is not encoded here; withUrl encodes the whole relative target once, so id "7"
		// ends up as url=announcement.aspx%3Fid%3D7.
		return getURL_LogonGatewayDirect(context, app, "announcement.aspx?id=" + id);
	}

	public static String getBlogListUrl(Context context) {
		return BASE + "mobile/Blogs.ashx?puid=" + enc(pref(context, "puid"));
	}

	public static String getBlogUrl(Context context, int bid) {
		// bid is an int, so it is appended as plain digits.
		return "https://learning.example/" + pref(context, "school_id") + "/blogs/blog.aspx?bid=" + bid
				+ "&puid=" + enc(pref(context, "puid"));
	}

	public static String getContactListUrl(Context context) {
		return BASE + "mobile/Contacts.ashx?" + puidAndSchool(context);
	}

	public static String getContentUrl(Context context) {
		return BASE + "mobile/Content.ashx?puid=" + enc(pref(context, "puid"));
	}

	public static String getSubContentUrl(Context context, String id) {
		// getContentUrl already holds the puid query, so the id is added with '&'.
		return getContentUrl(context) + "&id=" + enc(id);
	}

	public static String getLessonUrl(Context context) {
		return BASE + "mobile/Lessons.ashx?puid=" + enc(pref(context, "puid"));
	}

	public static String getLessonStatusUrl(Context context, String lessonId) {
		return BASE + "mobile/LessonStatus.ashx?puid=" + enc(pref(context, "puid")) + "&lid=" + enc(lessonId);
	}

	public static String getLessonResTrackingUrl(Context context, String lessonId, String resId) {
		return BASE + "mobile/LessonTracking.ashx?puid=" + enc(pref(context, "puid")) + "&lid=" + enc(lessonId)
				+ "&rid=" + enc(resId);
	}

	public static String getHWTypeUrl(Context context, String hid) {
		return BASE + "mobile/HomeworkType.ashx?puid=" + enc(pref(context, "puid")) + "&hid=" + enc(hid);
	}

	public static String getDelHWResUrl(Context context, String hid) {
		return BASE + "mobile/HomeworkDelete.ashx?puid=" + enc(pref(context, "puid")) + "&hid=" + enc(hid);
	}

	public static String getDspLevelUrl(Context context) {
		return BASE + "mobile/DspLevels.ashx?" + puidAndSchool(context);
	}

	public static List<Level> parseXml4Discipline(String xml) {
		List<Level> levels = new ArrayList<Level>();
		// One Level per Level child of the root, Id and Name copied as text.
		for (Element e : XMLParser.getChildren(XMLParser.getRoot(xml), "Level")) {
			Level level = new Level();
			level.setId(XMLParser.getChildText(e, "Id"));
			level.setName(XMLParser.getChildText(e, "Name"));
			levels.add(level);
		}
		return levels;
	}

	public static String getDspClassUrl(Context context, String levelId) {
		return BASE + "mobile/DspClasses.ashx?puid=" + enc(pref(context, "puid")) + "&level=" + enc(levelId);
	}

	public static List<DspClass> parseXml4DspClass(String xml) {
		List<DspClass> classes = new ArrayList<DspClass>();
		for (Element e : XMLParser.getChildren(XMLParser.getRoot(xml), "Class")) {
			DspClass dspClass = new DspClass();
			dspClass.setChildPUID(XMLParser.getChildText(e, "ChildPUID"));
			dspClass.setName(XMLParser.getChildText(e, "Name"));
			classes.add(dspClass);
		}
		return classes;
	}

	//A gateway page of the LMS for the logged in user, null when nobody is logged in
	private static String gateway(Context context, String page, String app) {
		// Only the puid is checked: with a puid but no school id the url is still built, with an
		// empty school parameter.
		if (pref(context, "puid") == null) {
			return null;
		}
		// Example: page "RMSGateway.aspx", puid "u1", school "s2", app "my app" gives the secure
		// base plus mobile/RMSGateway.aspx?puid=u1&school=s2&app=my+app.
		return SECURE_BASE + "mobile/" + page + "?" + puidAndSchool(context) + "&app=" + enc(app);
	}

	private static String withUrl(String gatewayUrl, String url) {
		// Example: url "a.aspx?x=1" is added as &url=a.aspx%3Fx%3D1, so its own '?' and '=' cannot
		// split the outer query.
		return gatewayUrl == null ? null : gatewayUrl + "&url=" + enc(url);
	}

	private static String puidAndSchool(Context context) {
		return "puid=" + enc(pref(context, "puid")) + "&school=" + enc(pref(context, "school_id"));
	}

	private static String pref(Context context, String key) {
		// Reads the private preferences file written at login; a key never saved gives null.
		return context.getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE).getString(key, null);
	}

	//URL-encoded value, "" for null
	private static String enc(String value) {
		// Returning "" makes a missing preference give an empty parameter such as puid= instead of
		// puid=null.
		if (value == null) {
			return "";
		}
		try {
			// Example: "a b&c" becomes "a+b%26c": spaces turn into '+', reserved characters into
			// percent escapes.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback is not reached in practice.
			return value;
		}
	}
}

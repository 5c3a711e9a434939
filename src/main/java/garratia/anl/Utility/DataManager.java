package garratia.anl.Utility;

import android.content.Context;

import garratia.anl.Objects.Announcement;
import garratia.anl.Objects.DspClass;
import garratia.anl.Objects.Level;
import garratia.anl.Objects.MSGAttachmentMobile;
import garratia.anl.Objects.User;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Urls of the LMS requests and parsers of its xml replies. puid and school come from the
 * preferences saved at login.
 */
public class DataManager {

	private static final String BASE = "http://lms.example/";
	private static final String SECURE_BASE = "https://lms.example/";

	public static String getSchoolInstance(String account) {
		return BASE + "mobile/SchoolInstance.ashx?userid=" + enc(account);
	}

	public static String getURL_AuthenticateAESAndroid(Context context, String cipher, String instance) {
		return SECURE_BASE + "mobile/AuthenticateAES.ashx?instance=" + enc(instance) + "&data=" + enc(cipher);
	}

	//Texts of the root's child elements, in order
	public static ArrayList<String> parseXML_LoginReply(String xml) {
		ArrayList<String> results = new ArrayList<String>();
		for (Element e : children(parse(xml), null)) {
			results.add(e.getTextContent());
		}
		return results;
	}

	public static String getUserPermission(Context context) {
		return BASE + "mobile/MenuPermission.ashx?" + puidAndSchool(context);
	}

	//The disabled menu keys
	public static List<String> parseXml4Menu(String xml) {
		List<String> disabled = new ArrayList<String>();
		for (Element e : children(parse(xml), "Disabled")) {
			disabled.add(e.getTextContent());
		}
		return disabled;
	}

	public static String getNumUrl(Context context) {
		return BASE + "mobile/UnreadCount.asmx?puid=" + enc(pref(context, "puid"));
	}

	//Menu title -> unread count
	public static Map<String, String> parseXml4UnreadCountCheck(String xml) {
		Map<String, String> counts = new HashMap<String, String>();
		for (Element e : children(parse(xml), "Count")) {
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
		Element root = parse(xml);
		return root == null ? "" : root.getTextContent();
	}

	public static String getUrlUserInfo(Context context) {
		return BASE + "mobile/UserInfo.ashx?puid=" + enc(pref(context, "puid"));
	}

	//null when the reply cannot be parsed
	public static User parseXML_UserInfo(Context context, String xml) {
		Element root = parse(xml);
		if (root == null) {
			return null;
		}
		User user = new User();
		user.setUserName(text(root, "UserName"));
		user.setUserAvatar(text(root, "UserAvatar"));
		return user;
	}

	public static String getAnnouncementListUrl(Context context) {
		return BASE + "mobile/Announcements.ashx?puid=" + enc(pref(context, "puid"));
	}

	//null when the reply cannot be parsed
	public static ArrayList<Announcement> parseXml4Announcement(String xml) {
		Element root = parse(xml);
		if (root == null) {
			return null;
		}
		ArrayList<Announcement> announcements = new ArrayList<Announcement>();
		for (Element e : children(root, "Announcement")) {
			Announcement announcement = new Announcement();
			announcement.setId(text(e, "Id"));
			announcement.setTitle(text(e, "Title"));
			announcement.setAuthor(text(e, "Author"));
			announcement.setAuthorPhotoUrl(text(e, "AuthorPhoto"));
			announcement.setRead(Boolean.parseBoolean(text(e, "Read")));
			try {
				announcement.setAttachCount(Integer.parseInt(text(e, "AttachCount")));
			} catch (NumberFormatException ex) {
				announcement.setAttachCount(0);
			}
			ArrayList<MSGAttachmentMobile> attachments = new ArrayList<MSGAttachmentMobile>();
			for (Element a : children(e, "Attachment")) {
				MSGAttachmentMobile attachment = new MSGAttachmentMobile();
				attachment.setFileName(text(a, "FileName"));
				attachment.setUrl(text(a, "Url"));
				attachment.setAttachType(text(a, "AttachType"));
				attachments.add(attachment);
			}
			announcement.setAttachments(attachments);
			announcements.add(announcement);
		}
		return announcements;
	}

	public static String getURL4Announcement(Context context, String app, String id) throws UnsupportedEncodingException {
		return getURL_LogonGatewayDirect(context, app, "announcement.aspx?id=" + id);
	}

	public static String getBlogListUrl(Context context) {
		return BASE + "mobile/Blogs.ashx?puid=" + enc(pref(context, "puid"));
	}

	public static String getBlogUrl(Context context, int bid) {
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
		return getContentUrl(context) + "&id=" + enc(id);
	}

	public static String getLessonUrl(Context context) {
		return BASE + "mobile/Lessons.ashx?puid=" + enc(pref(context, "puid"));
	}

	public static String getLessonStatus(Context context, String lessonId) {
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
		for (Element e : children(parse(xml), "Level")) {
			Level level = new Level();
			level.setId(text(e, "Id"));
			level.setName(text(e, "Name"));
			levels.add(level);
		}
		return levels;
	}

	public static String getDspClassUrl(Context context, String levelId) {
		return BASE + "mobile/DspClasses.ashx?puid=" + enc(pref(context, "puid")) + "&level=" + enc(levelId);
	}

	public static List<DspClass> parseXml4DspClass(String xml) {
		List<DspClass> classes = new ArrayList<DspClass>();
		for (Element e : children(parse(xml), "Class")) {
			DspClass dspClass = new DspClass();
			dspClass.setChildPUID(text(e, "ChildPUID"));
			dspClass.setName(text(e, "Name"));
			classes.add(dspClass);
		}
		return classes;
	}

	//A gateway page of the LMS for the logged in user, null when nobody is logged in
	private static String gateway(Context context, String page, String app) {
		if (pref(context, "puid") == null) {
			return null;
		}
		return SECURE_BASE + "mobile/" + page + "?" + puidAndSchool(context) + "&app=" + enc(app);
	}

	private static String withUrl(String gatewayUrl, String url) {
		return gatewayUrl == null ? null : gatewayUrl + "&url=" + enc(url);
	}

	private static String puidAndSchool(Context context) {
		return "puid=" + enc(pref(context, "puid")) + "&school=" + enc(pref(context, "school_id"));
	}

	private static String pref(Context context, String key) {
		return context.getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE).getString(key, null);
	}

	//URL-encoded value, "" for null
	private static String enc(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	//The root element of the xml, or null when it cannot be parsed
	private static Element parse(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// throws on fatal errors without printing them
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	//The child elements of parent named name (all of them when name is null); none when parent is null
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	//Text of the first child element named name, "" when there is none
	private static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent();
	}
}

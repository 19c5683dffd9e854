package jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.sal.api.user.UserManager;

import testsupport.Host;

/** Shared by the Access and Operation job tests: admin form posts with the page's CSRF token, and API-token requests. */
final class OpsPages {
    private OpsPages() {
    }

    /** Posts a form to an admin page of the plug-in with the krb_token its GET rendered. */
    static HttpResponse<String> adminPost(Host.Client admin, String page, String... nameValues) {
        String url = Host.PLUGIN + "/" + page;
        Map<String, String> form = new HashMap<>();
        HttpResponse<String> rendered = admin.get(url);
        // A POST-only page answers GET with 405. In that case the token comes from
        // create-snapshot, which must render a krb_token field.
        if (rendered.statusCode() == 405) { // a POST-only page: the session's token is the same on every page
            rendered = admin.get(Host.PLUGIN + "/create-snapshot");
        }
        form.put("krb_token", SamlIdps.field(rendered.body(), "krb_token"));
        // Arguments are taken as name/value pairs, and an unpaired last name is ignored. A pair
        // named krb_token replaces the fetched token.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        return admin.post(url, form);
    }

    /** A request of a fresh client (no session) carrying user:token as Basic credentials. */
    static HttpResponse<String> withToken(String user, String token, String path, String... headers) {
        String basic = Base64.getEncoder().encodeToString((user + ":" + token).getBytes(StandardCharsets.UTF_8));
        // Authorization is added after the caller's headers.
        String[] all = java.util.Arrays.copyOf(headers, headers.length + 2);
        all[headers.length] = "Authorization";
        all[headers.length + 1] = "Basic " + basic;
        return Host.client().get(path, all);
    }

    static String userKey(String user) {
        return Host.bean(UserManager.class).getUserProfile(user).getUserKey().getStringValue();
    }

    /** The fields a browser sends with the page's first form posting to action, no button pressed. */
    static Map<String, String> form(String html, String action) {
        // This takes only the first form whose tag is exactly <form method="post" action="...">.
        String form = first(html, "(?s)(<form method=\"post\" action=\"" + Pattern.quote(action) + "\".*?</form>)");
        Map<String, String> fields = new HashMap<>();
        // Attributes must appear in the order type, name, value, checked. Inputs written another
        // way are not collected.
        Matcher input = Pattern.compile("<input(?: type=\"(\\w+)\")? name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?( checked)?").matcher(form);
        while (input.find()) {
            boolean choice = "checkbox".equals(input.group(1)) || "radio".equals(input.group(1));
            // An unchecked checkbox or radio is left out. A checked one without a value sends
            // "on", other inputs without a value send "".
            if (!choice || input.group(4) != null) {
                fields.put(input.group(2), input.group(3) != null ? input.group(3) : choice ? "on" : "");
            }
        }
        // Only an option written exactly as "<option selected>" counts. A select without one adds
        // no field.
        Matcher select = Pattern.compile("(?s)<select name=\"([^\"]+)\">(?:(?!</select>).)*?<option selected>([^<]*)<").matcher(form);
        while (select.find()) {
            fields.put(select.group(1), select.group(2));
        }
        return fields;
    }

    static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), "no " + regex + " in " + text);
        return m.group(1);
    }
}

/*
 * Tests the library's configuration, its JSON parsing of the organization, enterprise group, farm
 * and field hierarchy, paginated loading, and the Retrofit converter, all against the local API
 * server. setUp initializes the config and starts the server. tearDown re-initializes the config
 * because the config test resets it through reflection and leaves another client and environment
 * behind. The helpers write JSON with single quotes, which b and json turn into double quotes, so
 * the fixtures stay readable inside Java strings.
 */
package com.pelvitia.library;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.pelvitia.library.LibraryConfig.Client;
import com.pelvitia.pocketraingauge.ApiRequests;
import com.pelvitia.pocketraingauge.LocalApi;
import com.pelvitia.pocketraingauge.RainfallQuery;
import com.pelvitia.pocketraingauge.RainfallResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * H is the email domain suffix that the config maps to the API hosts, and P is the account
     * path prefix used in next-page links.
     */
    static final String H = "@harvestly.example", P = "/users/my-account/";
    Application app;
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LibraryConfig.initialize(Client.POCKET_RAIN_GAUGE, LibraryConfig.Environment.LOCAL, app);
        server = LocalApi.start();
    }

    @After
    public void tearDown() {
        LibraryConfig.initialize(Client.POCKET_RAIN_GAUGE, LibraryConfig.Environment.LOCAL, app);
    }

    private static byte[] b(String json) {
        return json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject json(String json) throws JSONException {
        return new JSONObject(json.replace('\'', '"'));
    }

    /**
     * Builds one page in the paginated form. A null next becomes a JSON null rather than a quoted
     * string, for example page(null, "") yields {'next':null,'results':[]}.
     */
    private static String page(String next, String results) {
        return "{'next':" + (next == null ? null : "'" + next + "'") + ",'results':[" + results + "]}";
    }

    /**
     * Builds one hierarchy node with a fixed uuid and name, whose key holds the child list.
     * Nesting item calls therefore builds an organization down to its fields, and a null children
     * value writes JSON null.
     */
    private static String item(String key, String children) {
        return "{'uuid':'u','name':'N','" + key + "':" + children + "}";
    }

    /**
     * Logs in through the library as the test user and waits for the access token. A failed login
     * leaves token[0] null, and the await then fails the test.
     */
    private String token() throws Exception {
        // A one-element array lets the anonymous callback write the value that the method returns.
        String[] token = new String[1];
        MfrAuthentication.Login.login(app, "grower+local" + H, "rain-gauge-1", new MfrAuthentication.Login.LoginCallback() {
            public void onSuccess(String name, String accessToken, String type, int expiresIn, String refresh) { token[0] = accessToken; }
            public void onError(MfrAuthentication.Login.LoginError error) { }
        });
        LocalApi.await(() -> token[0] != null);
        return token[0];
    }

    @Test
    public void configNeedsInitializeAndPicksEnvironmentBySuffix() throws Exception {
        // Clearing the private initialized flag by reflection puts the config back in its
        // uninitialized state, so each getter must throw LibraryException.
        java.lang.reflect.Field initialized = LibraryConfig.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        assertThrows(LibraryException.class, LibraryConfig::getClient);
        assertThrows(LibraryException.class, () -> LibraryConfig.getBaseUrlFor("a" + H));
        assertThrows(LibraryException.class, LibraryConfig::getCurrentBaseUrl);

        LibraryConfig.initialize(Client.POCKET_SPRAY_SMART, LibraryConfig.Environment.BETA, app);
        assertEquals(Client.POCKET_SPRAY_SMART, LibraryConfig.getClient());
        // The environment is chosen by the suffix after '+' in the email's local part, but only
        // for the H domain. Other domains get the configured environment, which is BETA here.
        assertEquals("https://dev.api.harvestly.example/", LibraryConfig.getBaseUrlFor("a+dev" + H));
        assertEquals("https://preview.api.harvestly.example/", LibraryConfig.getBaseUrlFor("a+preview" + H));
        assertEquals("http://localhost:8000/", LibraryConfig.getBaseUrlFor("a+local" + H));
        assertEquals("https://beta.api.harvestly.example/", LibraryConfig.getBaseUrlFor("a+local@elsewhere.example"));
        assertEquals("https://beta.api.harvestly.example/", LibraryConfig.getCurrentBaseUrl());
        // Once an account of the library type exists, the current base URL follows that account's
        // email rather than the configured environment.
        AccountManager.get(app).addAccountExplicitly(new Account("a+dev" + H, "com.morningfarmreport"), "", null);
        assertEquals("https://dev.api.harvestly.example/", LibraryConfig.getCurrentBaseUrl());

        // Null and unknown names both fall back to the same default client.
        assertEquals(Client.MORNING_FARM_REPORT, LibraryConfig.clientFromString(null));
        assertEquals(Client.MORNING_FARM_REPORT, LibraryConfig.clientFromString("NO_SUCH_APP"));
        assertEquals(Client.POCKET_RAIN_GAUGE, LibraryConfig.clientFromString("POCKET_RAIN_GAUGE"));
    }

    @Test
    public void parsesLegacyAndPaginatedFormsAndRejectsMismatches() throws Exception {
        String field = "{'uuid':'x','name':'X','centroid':[1.5,2.5],'field_story_populated':false}";
        String legacy = "[" + item("enterprise_groups", "[" + item("farms", "[" + item("fields", "[" + field + "]") + "]") + "]") + "]";
        // The second argument says whether the body is in paginated form. A legacy body is a bare
        // array with no next link, so hasNext is false.
        OrganizationContainer c = JsonParser.parse(b(legacy), false);
        assertFalse(c.hasNext());
        Field x = c.getOrganizations().get(0).getEnterpriseGroups().getGroups().get(0).getFarms().getFarms().get(0).getFields().getFields().get(0);
        assertEquals(2.5, x.getCentroidY(), 0);

        // A paginated page with a next link reports hasNext, and a null child list stays null.
        c = JsonParser.parse(b(page("https://prod.api.harvestly.example" + P + "orgs/?page=2", item("enterprise_groups", null))), true);
        assertTrue(c.hasNext());
        assertNull(c.getOrganizations().get(0).getEnterpriseGroups());

        // In paginated mode the parser rejects a bare array, a page nested inside results, a page
        // without results, and an empty child array.
        for (String bad : new String[] {legacy, page(null, legacy), "{'next':null}", page(null, item("enterprise_groups", "[]"))}) {
            assertThrows(JSONException.class, () -> JsonParser.parse(b(bad), true));
        }
        // In legacy mode the parser rejects an empty results page, a null child list, and a field
        // that lacks centroid and field_story_populated.
        for (String bad : new String[] {page(null, ""), "[" + item("enterprise_groups", null) + "]",
                "[" + item("enterprise_groups", "[" + item("farms", "[" + item("fields", "[{'uuid':'x','name':'X'}]") + "]") + "]") + "]"}) {
            assertThrows(JSONException.class, () -> JsonParser.parse(b(bad), false));
        }

        // normalizeNextUrl reduces a full link and an absolute path to the same relative path, and
        // keeps an already relative path as it is.
        assertEquals("users/my-account/orgs/?page=2", Utils.normalizeNextUrl("https://prod.api.harvestly.example" + P + "orgs/?page=2"));
        assertEquals("users/my-account/orgs/?page=2", Utils.normalizeNextUrl(P + "orgs/?page=2"));
        assertEquals("users/?page=2", Utils.normalizeNextUrl("users/?page=2"));
    }

    @Test
    public void loadAllFollowsEveryPageWithAGoodToken() throws Exception {
        String token = token();
        // The first page is fetched directly. loadAll then follows next links at every level with
        // the same token.
        byte[] first = Requests.AuthenticatedRequestClient.Sync.synchronousGet(null, token, LibraryConfig.getCurrentBaseUrl() + "users/my-account/orgs/", true).getBody();
        OrganizationContainer c = JsonParser.parse(first, true);
        assertTrue(c.loadAll(null, token));
        int fields = 0;
        for (Organization o : c.getOrganizations()) {
            for (EnterpriseGroup g : o.getEnterpriseGroups().getGroups()) {
                for (Farm f : g.getFarms().getFarms()) {
                    fields += f.getFields().getFields().size();
                }
            }
        }
        assertEquals(3, c.getOrganizations().size());
        // The local server's data holds 3 organizations with 10 fields in all.
        assertEquals(10, fields);

        // With a token the server refuses, loadAll reports false and keeps only what the first
        // page held, which is 2 organizations.
        c = JsonParser.parse(first, true);
        assertFalse(c.loadAll(null, "bad"));
        assertEquals(2, c.getOrganizations().size());
    }

    @Test
    public void loadAllAfterAFailedPage() throws Exception {
        String token = token();
        // loadAll returns false for the unreachable top-level next link, yet it still follows the
        // nested next link, whose farms come from the server.
        OrganizationContainer orgs = new OrganizationContainer(json(page("bad/", item("enterprise_groups",
                page(P + "orgs/10000000-0000-4000-8000-000000000001/enterprise-groups/?page=2", "")))));
        assertFalse(orgs.loadAll(null, token));
        assertEquals("Cedar Valley Farm", orgs.getOrganizations().get(0).getEnterpriseGroups().getGroups().get(0).getFarms().getFarms().get(0).getName());

        EnterpriseGroupContainer groups = new EnterpriseGroupContainer(json(page("bad/", item("farms",
                page(P + "enterprise-groups/20000000-0000-4000-8000-000000000001/farms/?page=2", "")))));
        assertFalse(groups.loadAll(null, token));
        assertEquals("River Field", groups.getGroups().get(0).getFarms().getFarms().get(0).getFields().getFields().get(0).getName());

        FarmContainer farms = new FarmContainer(json(page("bad/", item("fields",
                page(P + "farms/30000000-0000-4000-8000-000000000001/fields/?page=2", "")))));
        assertFalse(farms.loadAll(null, token));
        assertEquals("Creek Bottom", farms.getFarms().get(0).getFields().getFields().get(0).getName());

        // With nothing nested, the failed next page is not consumed, so hasNext stays true.
        FieldContainer fields = new FieldContainer(json(page("bad/", "")));
        assertFalse(fields.loadAll(null, token));
        assertTrue(fields.hasNext());
    }

    @Test
    public void converterWritesSerializedNamesAndReadsTheResponse() throws Exception {
        // The query is written through the converter under its serialized field names. The reply
        // is parsed into a rainfall amount and a report ID for which the server holds feedback.
        RainfallResponse r = ApiRequests.retrofit.create(ApiRequests.class)
                .getRainfallData("Token t", new RainfallQuery("device-1", "POINT(-88.95 39.84)")).execute().body();
        assertEquals(1.25, r.getRainfall(), 0);
        assertNotNull(server.feedbackFor(r.getReportId()));
    }
}

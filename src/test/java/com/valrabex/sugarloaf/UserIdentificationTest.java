/*
 * Starts one audit stub for the class, then runs one site per configuration, each of which must
 * name the request's user in its LOGIN line. sessionMethods fills OBJECTS under the names the
 * probe's put parameter uses and covers each sessionMethod value. loggingTypes covers loggingType,
 * where the user comes from the client address, request parameters or a login URL. Method 5 sites
 * are also checked for the properties file they rewrite once they find the user.
 */
package com.valrabex.sugarloaf;

import static com.valrabex.sugarloaf.AgentTestSupport.OBJECTS;
import static com.valrabex.sugarloaf.AgentTestSupport.awaitLine;
import static org.junit.Assert.assertTrue;

import com.valrabex.sugarloaf.AgentTestSupport.Client;
import com.valrabex.sugarloaf.AgentTestSupport.Site;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;

import stubs.AuditLogServerStub;

/** who a statement belongs to: each sessionMethod and loggingType, seen in the login record */
public class UserIdentificationTest {

    /**
     * Shared by both tests, so every site gets its own name and user ids to keep their lines
     * apart.
     */
    static AuditLogServerStub stub;

    /**
     * Gives the id u1, which site method1 reaches from Account through the path profile.id.
     */
    public static class Profile {
        public String getId() {
            return "u1";
        }
    }

    public static class Account {
        public Profile getProfile() {
            return new Profile();
        }

        public String getName() {
            return "Account Name";
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        stub = AgentTestSupport.startStub();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    @Test
    public void sessionMethods() throws Exception {
        OBJECTS.put("account", new Account());
        // The token's principal, u2, is what site method2 must report; the credentials are not
        // expected anywhere.
        OBJECTS.put("SPRING_SECURITY_CONTEXT", new SecurityContextImpl(new UsernamePasswordAuthenticationToken("u2", "secret")));
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", "u3");
        // method3 reaches u3 through userMap, then key info, then key id, following info.id.
        Map<String, Object> userMap = new HashMap<String, Object>();
        userMap.put("info", info);
        OBJECTS.put("userMap", userMap);
        // The number under no sits beside the id; the method5map search must still settle on the
        // key id.
        Map<String, Object> member = new HashMap<String, Object>();
        member.put("no", 6);
        member.put("id", "u6");
        OBJECTS.put("memberMap", member);

        // loginId is never set, so the expected u0 can only come from memberNo, the second name in
        // the list.
        Site m0 = new Site("method0", stub, "sessionMethod=0", "userSessionId=loginId|memberNo");
        Site m1 = new Site("method1", stub, "sessionMethod=1", "userObject=account", "userSessionId=profile.id");
        Site m2 = new Site("method2", stub, "sessionMethod=2", "userSessionId=SPRING_SECURITY_CONTEXT");
        Site m3 = new Site("method3", stub, "sessionMethod=3", "userObject=userMap", "userSessionId=info.id");
        Site m4 = new Site("method4", stub, "sessionMethod=4", "userSessionId=uid");
        // userIdToFind makes this site look for the value u5 itself; userObject and userSessionId
        // start as none.
        Site m5 = new Site("method5", stub, "sessionMethod=5", "userIdToFind=u5", "userObject=none", "userSessionId=none");
        Site m5map = new Site("method5map", stub, "sessionMethod=5", "userIdToFind=u6", "userObject=none", "userSessionId=none");
        // No request sets batchUser, yet the LOGIN line must carry batchUser as the user.
        Site m100 = new Site("method100", stub, "sessionMethod=100", "userSessionId=batchUser");
        Site m300 = new Site("method300", stub, "sessionMethod=300", "userSessionId=empNo");
        try {
            Thread.sleep(1500); // past each worker's first look at its properties file
            new Client().get(m0.base + "/probe/?set.memberNo=u0&sql=SELECT+0");
            new Client().get(m1.base + "/probe/?put=account&sql=SELECT+1");
            new Client().get(m2.base + "/probe/?put=SPRING_SECURITY_CONTEXT&sql=SELECT+2");
            new Client().get(m3.base + "/probe/?put=userMap&sql=SELECT+3");
            new Client().get(m4.base + "/probe/?uid=u4&sql=SELECT+4");
            new Client().get(m5.base + "/probe/?set.memberId=u5&sql=SELECT+5");
            new Client().get(m100.base + "/probe/?sql=SELECT+100");
            new Client().get(m300.base + "/probe/?set.empNo=u300&sql=SELECT+300");
            for (String id : new String[] {"u0", "u1", "u2", "u3", "u4", "u5", "batchUser", "u300"}) {
                awaitLine(stub, "LOGIN", "ldap_sno=" + id + " ");
            }
            // method 5 wrote what it found into the ConfigPath file and into the running configuration
            String props = new String(Files.readAllBytes(m5.props.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(props, props.contains("sessionMethod=0\r\n") && props.contains("#userObject=\r\n")
                    && props.contains("userSessionId=memberId\r\n"));
            // A new value, u5b, must show up as the user, which shows the running site now reads
            // memberId instead of searching for u5.
            new Client().get(m5.base + "/probe/?set.memberId=u5b&sql=SELECT+5");
            awaitLine(stub, "LOGIN", "ldap_sno=u5b ");

            // a Map holding a number beside the id, then an object without the id: the Map's key is kept
            Client searched = new Client();
            // This request carries no sql, so it only puts the map into the session before the
            // query request.
            searched.get(m5map.base + "/probe/?put=memberMap");
            searched.get(m5map.base + "/probe/?put=account&sql=SELECT+6");
            awaitLine(stub, "LOGIN", "ldap_sno=u6 ");
            props = new String(Files.readAllBytes(m5map.props.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(props, props.contains("sessionMethod=3\r\n") && props.contains("userObject=memberMap\r\n")
                    && props.contains("userSessionId=id\r\n"));
        } finally {
            // Every site is stopped even when an assertion fails, so none keeps running into the
            // next test.
            for (Site site : new Site[] {m0, m1, m2, m3, m4, m5, m5map, m100, m300}) site.stop();
        }
    }

    @Test
    public void loggingTypes() throws Exception {
        Site byIp = new Site("loggingType1", stub, "loggingType=1");
        Site byParams = new Site("loggingType2", stub, "loggingType=2");
        Site byLoginUrl = new Site("loggingType3", stub, "loggingType=3", "loginUrl=/probe/login");
        Site byProxy = new Site("loggingType1proxied", stub, "loggingType=1", "trustedProxyIp=127.0.0.1");
        try {
            // a forwarding header counts only from a trusted proxy
            Client forwarding = new Client();
            // The same forwarded address goes to both sites. Only byProxy lists the loopback
            // address as a trusted proxy, so only its LOGIN may show 203.0.113.9.
            forwarding.forwardedFor = "203.0.113.9";
            forwarding.get(byIp.base + "/probe/?sql=SELECT+11");
            forwarding.get(byProxy.base + "/probe/?sql=SELECT+12");
            awaitLine(stub, "LOGIN", "clt_ip=203.0.113.9 ", "ldap_sno=203.0.113.9 ");
            // loggingType=2 takes both the user and the address from the userId and userIp
            // parameters.
            new Client().get(byParams.base + "/probe/?userId=u22&userIp=127.0.0.22&sql=SELECT+22");
            // loggingType=3 reads userId on the configured loginUrl, here /probe/login.
            new Client().get(byLoginUrl.base + "/probe/login?userId=u33&sql=SELECT+33");
            awaitLine(stub, "LOGIN", "clt_ip=127.0.0.1 ", "ldap_sno=127.0.0.1 ");
            awaitLine(stub, "LOGIN", "clt_ip=127.0.0.22 ", "ldap_sno=u22 ");
            awaitLine(stub, "LOGIN", "ldap_sno=u33 ");
        } finally {
            byIp.stop();
            byParams.stop();
            byLoginUrl.stop();
            byProxy.stop();
        }
    }
}

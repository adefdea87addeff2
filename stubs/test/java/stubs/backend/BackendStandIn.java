package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import br.com.bravodex.pinpad.api.types.TLVData;
import br.com.bravodex.pinpad.api.types.Utils;
import py.com.onestech.minipos.model.BaseDTO;
import py.com.onestech.minipos.model.DeviceAuth;
import py.com.onestech.minipos.model.DeviceAuthDTO;
import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.model.Login;
import py.com.onestech.minipos.model.Payment;
import py.com.onestech.minipos.model.PaymentResponse;
import py.com.onestech.minipos.model.PaymentResponseDTO;
import py.com.onestech.minipos.model.User;
import py.com.onestech.minipos.model.UserDTO;
import py.com.onestech.minipos.util.Sha1Utils;

/**
 * Stand-in for the payments backend that API talks to: an HTTP server on this machine serving the
 * routes of APIService with the JSON of the model classes. Accounts and readers come from
 * stubs/backend-data.json; login issues a token and every later request's AUTHORIZATION signature
 * is checked against it (401 when it does not verify).
 */
public class BackendStandIn {

    private static final String ROOT = "/mpos/api/0.1/";
    private static BackendStandIn instance;

    private final HttpServer server;
    private final ObjectMapper json = new ObjectMapper();
    private final JsonNode data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Payment> payments = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    /** Starts the server once per process, on a free loopback port. */
    public static synchronized BackendStandIn start() throws IOException {
        if (instance == null) {
            instance = new BackendStandIn();
        }
        return instance;
    }

    private BackendStandIn() throws IOException {
        data = json.readTree(new File("stubs/backend-data.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    /** Forgets every issued token, as a backend does when sessions time out. */
    public void expireSessions() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] route = path.substring(ROOT.length()).split("/");
        JsonNode body = readBody(exchange);
        try {
            if (path.equals(ROOT + "users/authenticate")) {
                login(exchange, json.treeToValue(body, Login.class));
                return;
            }
            if (!signatureVerifies(exchange, path)) {
                error(exchange, 401, "Sesion expirada");
            } else if (route[0].equals("device_authentication")) {
                authenticateDevice(exchange, json.treeToValue(body, DeviceAuth.class));
            } else if (route.length == 1 && route[0].equals("payments")) {
                createPayment(exchange, json.treeToValue(body.get("payment"), Payment.class));
            } else if (route.length == 3 && route[0].equals("payments")) {
                Payment payment = payments.get(Long.parseLong(route[1]));
                boolean confirm = route[2].equals("emv_confirm");
                if (payment == null || (confirm && !payment.isEmvCard())) {
                    error(exchange, 404, "Pago no encontrado");
                } else {
                    send(exchange, 200, success(new BaseDTO()));
                }
            } else {
                error(exchange, 404, "Ruta desconocida");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Solicitud invalida");
        }
    }

    private JsonNode readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? null : json.readTree(bytes);
    }

    private void login(HttpExchange exchange, Login login) throws IOException {
        for (JsonNode account : data.get("accounts")) {
            if (account.get("email").asText().equals(login.getEmail())
                    && account.get("password").asText().equals(login.getPassword())) {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                String token = Utils.ByteArrayToHexString(random);
                tokens.put(login.getEmail(), token);
                User user = new User();
                user.setId(account.get("id").asLong());
                user.setUserToken(token);
                UserDTO reply = success(new UserDTO());
                reply.setUser(user);
                send(exchange, 200, reply);
                return;
            }
        }
        error(exchange, 401, "Usuario o clave incorrectos");
    }

    /** AUTHORIZATION is "BAAS v1 user-tokens/EMAIL:SHA1(token\nDATE\nMETHOD\nPATH)". */
    private boolean signatureVerifies(HttpExchange exchange, String path) {
        String authorization = exchange.getRequestHeaders().getFirst("AUTHORIZATION");
        String prefix = "BAAS v1 user-tokens/";
        if (authorization == null || !authorization.startsWith(prefix) || authorization.lastIndexOf(':') < 0) {
            return false;
        }
        String email = authorization.substring(prefix.length(), authorization.lastIndexOf(':'));
        String token = tokens.get(email);
        if (token == null) {
            return false;
        }
        String expected = Sha1Utils.hexDigest(token + "\n" + exchange.getRequestHeaders().getFirst("DATE") + "\n"
                + exchange.getRequestMethod() + "\n" + path);
        return authorization.substring(authorization.lastIndexOf(':') + 1).equals(expected);
    }

    private void authenticateDevice(HttpExchange exchange, DeviceAuth device) throws IOException {
        for (JsonNode reader : data.get("readers")) {
            if (reader.asText().equals(device.getDeviceId())) {
                for (JsonNode account : data.get("accounts")) {
                    if (account.get("id").asLong() == device.getUserId()) {
                        DeviceAuthDTO reply = success(new DeviceAuthDTO());
                        reply.setCommerceId(account.get("commerce_id").asInt());
                        send(exchange, 200, reply);
                        return;
                    }
                }
            }
        }
        error(exchange, 403, "Lector no autorizado");
    }

    private void createPayment(HttpExchange exchange, Payment payment) throws IOException {
        String hostAnswer = null;
        if (payment.isEmvCard()) {
            hostAnswer = hostAnswer(payment.getTlvCryptogram());
        } else {
            String serviceCode = serviceCode(payment.getCardData());
            if ((serviceCode.startsWith("2") || serviceCode.startsWith("6")) && !payment.isFallback()) {
                error(exchange, 400, "EMVProcessRequired");
                return;
            }
            boolean pinRequired = "035".indexOf(serviceCode.charAt(2)) >= 0;
            if (pinRequired && (payment.getPinblock() == null || payment.getPinblock().isEmpty())) {
                error(exchange, 400, "PINRequired");
                return;
            }
        }
        long id = nextId.incrementAndGet();
        payments.put(id, payment);
        PaymentResponse response = new PaymentResponse();
        response.setId(id);
        response.setTlvResponseCryptogram(hostAnswer);
        PaymentResponseDTO reply = success(new PaymentResponseDTO());
        reply.setPayment(response);
        send(exchange, 200, reply);
    }

    /** Service code of track 2 in the "%03d%s" x 3 card data: the 3 digits after '=' and YYMM. */
    private static String serviceCode(String cardData) {
        if (Integer.parseInt(cardData.substring(0, 3)) == cardData.length() - 3) {
            cardData = cardData.substring(3); // Miura sends the three tracks behind their total length
        }
        int track1Length = Integer.parseInt(cardData.substring(0, 3));
        int start = 3 + track1Length;
        String track2 = cardData.substring(start + 3, start + 3 + Integer.parseInt(cardData.substring(start, start + 3)));
        int separator = Math.max(track2.indexOf('='), track2.toUpperCase().indexOf('D'));
        return track2.substring(separator + 5, separator + 8);
    }

    /** Tag 91: an ARPC computed from the card's ARQC (9F26) and the ARC "3030" that approves. */
    private static String hostAnswer(String bit55) {
        byte[] tlvs = Utils.HexStringToByteArray(bit55);
        for (int pos = 0; pos < tlvs.length; ) {
            TLVData tag = new TLVData(tlvs, pos);
            if (Arrays.equals(tag.getTag(), new byte[] {(byte) 0x9F, 0x26})) {
                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(tag.getValue());
                    byte[] arpc = Arrays.copyOf(sha1.digest(new byte[] {0x30, 0x30}), 8);
                    return "910A" + Utils.ByteArrayToHexString(arpc) + "3030";
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            pos += tag.getTotalLen();
        }
        throw new IllegalArgumentException("no cryptogram");
    }

    private static <T extends BaseDTO> T success(T reply) {
        reply.setStatus("success");
        reply.setMessages("");
        return reply;
    }

    private void error(HttpExchange exchange, int code, String description) throws IOException {
        ErrorDTO error = new ErrorDTO();
        ErrorDTO.ErrorMessage message = new ErrorDTO.ErrorMessage();
        message.setDescription(description);
        error.setMessages(Collections.singletonList(message));
        send(exchange, code, error);
    }

    private void send(HttpExchange exchange, int code, Object reply) throws IOException {
        byte[] bytes = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

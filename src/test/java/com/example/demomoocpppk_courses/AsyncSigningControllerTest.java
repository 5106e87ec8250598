package com.example.demomoocpppk_courses;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.jayway.jsonpath.JsonPath;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The jobs through the real context, H2 for PostgreSQL and stubs/EsignServer.java started as a process */
@SpringBootTest
@AutoConfigureMockMvc
class AsyncSigningControllerTest {

    private static final String NIK = "1234567890123456";

    private static Path dir;

    private static Process esign;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private CertificateRepository certificateRepository;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        dir = Files.createTempDirectory("certificates");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        esign = new ProcessBuilder("java", "stubs/EsignServer.java", "" + port, NIK + ":password123").inheritIO().start();
        // Tries a TCP connect every 200 ms. The first connect that succeeds means the server is
        // listening; a failure after 60 s fails the setup.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < end, "e-sign stand-in did not start");
            }
        }
        // No trailing slash, because AsyncSigningService appends /api/sign/pdf to this URL.
        registry.add("esign.url", () -> "http://localhost:" + port);
        registry.add("certificate.dir", dir::toString);
        // Points the datasource at an in-memory H2 database instead of any configured URL.
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:test");
    }

    @AfterAll
    static void stop() {
        esign.destroy();
    }

    private static String certificates(String... filenames) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String filename : filenames) {
            Files.writeString(dir.resolve(filename + ".pdf"), "%PDF-1.4 " + filename);
            json.append(json.length() == 0 ? "" : ",").append("{\"filename\":\"").append(filename).append("\"}");
        }
        return "[" + json + "]";
    }

    /** Polls /progress until every filename is finished, then returns its answer */
    private String awaitProgress(String filenames) throws Exception {
        // Up to 150 polls, 200 ms apart, about 30 s in all. Percentage is finished*100/total in
        // whole numbers, so it is 100 only when every name is SUCCESS or FAILED. A name never
        // submitted stays NOT_FOUND and ends the wait in the AssertionError.
        for (int i = 0; i < 150; i++, Thread.sleep(200)) {
            String body = mvc.perform(get("/760JBK6vawB5/progress").param("filenames", filenames))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            if ((int) JsonPath.read(body, "$.percentage") == 100) {
                return body;
            }
        }
        throw new AssertionError("signing did not finish: " + filenames);
    }

    private static String statusOf(String progress, String filename) {
        // The filename goes straight into the JSON path, so it must be a plain key without dots.
        return JsonPath.read(progress, "$.certificates." + filename + ".status");
    }

    @Test
    void batchSignSignsEachAndAMissingPdfFailsAlone() throws Exception {
        // Adds a third entry whose PDF is never written, so signing it hits a missing file.
        String body = certificates("batch1", "batch2").replace("]", ",{\"filename\":\"batchMissing\"}]");
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType("application/json")
                .content("{\"nik\":\"" + NIK + "\",\"passphrase\":\"password123\",\"certificates\":" + body + "}"))
                .andExpect(status().isOk());

        // batchMissing reaches FAILED, which counts as finished. That lets the wait end and shows
        // that one failure does not stop the other two.
        String progress = awaitProgress("batch1,batch2,batchMissing");
        assertEquals("SUCCESS", statusOf(progress, "batch1"));
        assertEquals("SUCCESS", statusOf(progress, "batch2"));
        assertEquals("FAILED", statusOf(progress, "batchMissing"));
        assertEquals(2, (int) JsonPath.read(progress, "$.counts.SUCCESS"));
        String signed = Files.readString(dir.resolve("signed/batch1.pdf"));
        assertTrue(signed.startsWith("%PDF-1.4 batch1\n%% Signed by NIK " + NIK), signed);

        // Checks only batchMissing, so names left by other tests in the same context do not affect
        // the result.
        mvc.perform(get("/760JBK6vawB5/status/all"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.certificates.batchMissing.status").value("FAILED"));
    }

    @Test
    void singleSignAndWrongPassphraseFails() throws Exception {
        certificates("single", "wrongPass");
        // Here the nik is a query parameter, the passphrase a header and the body a single
        // certificate, unlike the batch JSON.
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", NIK).header("passphrase", "password123")
                .contentType("application/json").content("{\"filename\":\"single\"}"))
                .andExpect(status().isOk());
        mvc.perform(post("/760JBK6vawB5/single-sign").param("nik", NIK).header("passphrase", "wrong")
                .contentType("application/json").content("{\"filename\":\"wrongPass\"}"))
                .andExpect(status().isOk());

        String progress = awaitProgress("single,wrongPass");
        assertEquals("SUCCESS", statusOf(progress, "single"));
        assertEquals("FAILED", statusOf(progress, "wrongPass"));
        assertTrue(JsonPath.<String>read(progress, "$.certificates.wrongPass.message").contains("401"));
        assertTrue(Files.exists(dir.resolve("signed/single.pdf")));
        // Nothing is written for a failed call, because the file is saved only after a successful
        // answer.
        assertTrue(Files.notExists(dir.resolve("signed/wrongPass.pdf")));
    }

    @Test
    void batchSignRejectsEmptyListAndMissingNik() throws Exception {
        // An empty certificate list and a missing nik are both expected to be refused with 400
        // before any signing starts.
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType("application/json")
                .content("{\"nik\":\"" + NIK + "\",\"passphrase\":\"p\",\"certificates\":[]}"))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/760JBK6vawB5/batch-sign").contentType("application/json")
                .content("{\"passphrase\":\"p\",\"certificates\":" + certificates("noNik") + "}"))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("NIK is required"));
    }

    @Test
    void examplePayloadAndEchoEndpoints() throws Exception {
        mvc.perform(post("/760JBK6vawB5/example-payload"))
                .andExpect(jsonPath("$.nik").value(NIK))
                .andExpect(jsonPath("$.certificates[1].filename").value("certificate_002"));
        // The Accept header prefers HTML, yet the echo is expected back unchanged as text/plain.
        mvc.perform(post("/760JBK6vawB5/path-post-method-name").content("hello").accept("text/html,*/*;q=0.8"))
                .andExpect(content().contentType("text/plain;charset=UTF-8"))
                .andExpect(content().string("hello"));
        mvc.perform(get("/760JBK6vawB5/path-get-method-name").param("param", "x"))
                .andExpect(status().isOk()).andExpect(content().string(""));
    }

    /**
     * Writes the PDF first, so a later signing run finds the file, then saves a row with the given
     * isActive value and deleted flag.
     */
    private void saveCertificate(String filename, int status, boolean deleted) throws Exception {
        certificates(filename);
        Certificate certificate = new Certificate();
        certificate.setFilename(filename);
        certificate.setIsActive(status);
        certificate.setIsDeleted(deleted);
        certificateRepository.save(certificate);
    }

    @Test
    void cronSignsNotDeletedCertificatesOfTheStatus() throws Exception {
        // Only cron1 and cron2 have status 2 and are not deleted. cronOther has another status and
        // cronDeleted is deleted, so the expected count is 2.
        saveCertificate("cron1", 2, false);
        saveCertificate("cron2", 2, false);
        saveCertificate("cronOther", 3, false);
        saveCertificate("cronDeleted", 2, true);
        mvc.perform(post("/760JBK6vawB5/cron/auto-sign-by-status")
                .param("status", "2").param("nik", NIK).header("passphrase", "password123"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.certificatesCount").value(2));

        String progress = awaitProgress("cron1,cron2");
        assertEquals(2, (int) JsonPath.read(progress, "$.counts.SUCCESS"));
        // The two skipped names were never submitted, so both are NOT_FOUND and percentage is 0 (0
        // finished of 2).
        mvc.perform(get("/760JBK6vawB5/progress").param("filenames", "cronOther,cronDeleted"))
                .andExpect(jsonPath("$.counts.NOT_FOUND").value(2))
                .andExpect(jsonPath("$.percentage").value(0));
    }

    @Test
    void cronWithLimitSignsAtMostTheLimit() throws Exception {
        // Both rows have status 4, but limit 1 allows only one to be signed, while totalAvailable
        // reports both matches.
        saveCertificate("limit1", 4, false);
        saveCertificate("limit2", 4, false);
        mvc.perform(post("/760JBK6vawB5/cron/auto-sign-with-limit")
                .param("status", "4").param("nik", NIK).header("passphrase", "password123").param("limit", "1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.certificatesCount").value(1))
                .andExpect(jsonPath("$.totalAvailable").value(2));
        // Awaits only limit1, so the test expects the first saved row to be the one chosen.
        assertEquals("SUCCESS", statusOf(awaitProgress("limit1"), "limit1"));
    }

    @Test
    void cronRejectsStatusZeroLimitZeroAndPassphraseInUrl() throws Exception {
        // A passphrase sent in the query string instead of the header is expected to be refused
        // with 400.
        mvc.perform(post("/760JBK6vawB5/cron/auto-sign-by-status?passphrase=password123")
                .param("status", "2").param("nik", NIK))
                .andExpect(status().isBadRequest());
        // Status 0, and limit 0 below, are expected to give 500 with a JSON body whose success is
        // false, not a plain 400.
        mvc.perform(post("/760JBK6vawB5/cron/auto-sign-by-status")
                .param("status", "0").param("nik", NIK).header("passphrase", "password123"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(post("/760JBK6vawB5/cron/auto-sign-with-limit")
                .param("status", "4").param("nik", NIK).header("passphrase", "password123").param("limit", "0"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.success").value(false));
    }
}

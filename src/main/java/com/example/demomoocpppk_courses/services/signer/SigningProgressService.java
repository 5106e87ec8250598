package com.example.demomoocpppk_courses.services.signer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class SigningProgressService {

    /** Latest state of one filename: PENDING, PROCESSING, SUCCESS, FAILED (or NOT_FOUND when never submitted) */
    public record Progress(String status, String message, LocalDateTime time) {
    }

    private static final Progress NOT_FOUND = new Progress("NOT_FOUND", "Never submitted for signing", null);

    private final Map<String, Progress> progress = new ConcurrentHashMap<>();

    public void update(String filename, String status, String message) {
        progress.put(filename, new Progress(status, message, LocalDateTime.now()));
    }

    /**
     * State of each filename, the count of each status and the percentage finished (SUCCESS + FAILED over the total)
     */
    public Map<String, Object> getSigningProgress(List<String> filenames) {
        Map<String, Progress> certificates = new LinkedHashMap<>();
        for (String filename : filenames) {
            certificates.put(filename, progress.getOrDefault(filename, NOT_FOUND));
        }
        Map<String, Long> counts = certificates.values().stream()
                .collect(Collectors.groupingBy(Progress::status, Collectors.counting()));
        long finished = counts.getOrDefault("SUCCESS", 0L) + counts.getOrDefault("FAILED", 0L);

        Map<String, Object> result = new HashMap<>();
        result.put("certificates", certificates);
        result.put("counts", counts);
        result.put("total", certificates.size());
        result.put("percentage", certificates.isEmpty() ? 0 : finished * 100 / certificates.size());
        return result;
    }

    /** The same summary over every filename submitted since start */
    public Map<String, Object> getAllSigningStatus() {
        return getSigningProgress(new ArrayList<>(progress.keySet()));
    }
}

/*
 * Starts the Spring Boot application. @EnableAsync makes @Async methods called through Spring
 * proxies run on a task executor instead of the caller's thread.
 */
package com.example.demomoocpppk_courses;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class DemoMoocpppkCoursesApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoMoocpppkCoursesApplication.class, args);
    }
}

/*
 * Starts the Spring Boot application, which picks up the subscription controller in this package
 * through component scanning.
 */
package com.example.tdenginesubscribe;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TDengineSubscribeApplication {

	public static void main(String[] args) {
		SpringApplication.run(TDengineSubscribeApplication.class, args);
	}

}

package com.welterex.example;

import org.springframework.stereotype.Service;

@Service
public class OrderService {

    // A qty that is no number throws NumberFormatException.
    public int total(String qty) {
        return Integer.parseInt(qty) * 3;
    }

    public String greet(String name) {
        return "Hello, " + name;
    }
}

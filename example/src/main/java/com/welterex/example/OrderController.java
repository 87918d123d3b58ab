package com.welterex.example;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {

    private final OrderService orderService;

    public OrderController(OrderService orderService) {
        this.orderService = orderService;
    }

    // Logs params, result and run time.
    @RequestMapping("/total")
    public int total(@RequestParam("qty") String qty) {
        return orderService.total(qty);
    }

    // Logs params, result and run time too: @GetMapping carries @RequestMapping.
    @GetMapping("/hello")
    public String hello(@RequestParam("name") String name) {
        return orderService.greet(name);
    }
}

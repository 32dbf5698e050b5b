package com.garmeren.module.sat;

import java.util.List;

/**
 * The body of a SAT question chat, kept as JSON in the chat's message: the question, its
 * options, the 1-based number of the right one and why it is right.
 */
public class Answer {
    public String question;
    public List<String> options;
    /**
     * 1-based, so option 1 is options.get(0); pick compares it with the tapped number.
     */
    public int right;
    public String explain;
}

/*
 * Holds one help question and its answer, both set once by the constructor and only read
 * afterwards.
 */
package com.briveto.manager.data;

/**
 * One question of the help list and its answer.
 */
public class HelpItem {
    private String question;
    private String answer;

    public HelpItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}

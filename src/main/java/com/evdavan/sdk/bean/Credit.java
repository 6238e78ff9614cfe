/*
 * Pairs a credit name with an integer score; ForumInformation holds a list of these.
 */
package com.evdavan.sdk.bean;

public class Credit {

    private String creditName;

    private int score;

    public String getCreditName() {
        return creditName;
    }

    public int getScore() {
        return score;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Does not append super.toString(), so each entry in ForumInformation's output shows only name
     * and score.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Credit{");
        sb.append("creditName='").append(creditName).append('\'');
        sb.append(", score=").append(score);
        sb.append('}');
        return sb.toString();
    }
}

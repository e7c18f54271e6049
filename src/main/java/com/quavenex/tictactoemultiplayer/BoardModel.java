/*
 * Holds two int values, your and rival, reachable directly through public fields or through
 * getters and setters; the no-argument constructor leaves both at zero.
 */
package com.quavenex.tictactoemultiplayer;

public class BoardModel {
    public int your;
    public int rival;

    public BoardModel(){}

    public BoardModel(int your, int rival){
        this.your = your;
        this.rival = rival;
    }

    public int getRival() {
        return rival;
    }

    public void setRival(int rival) {
        this.rival = rival;
    }

    public int getYour() {
        return your;
    }

    public void setYour(int your) {
        this.your = your;
    }
}

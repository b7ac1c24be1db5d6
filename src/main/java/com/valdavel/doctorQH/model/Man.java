/*
 * Male body used in guided triage; it passes all 21 part codes unchanged to People and reports
 * MALE as its sex.
 */
package com.valdavel.doctorQH.model;

/**
 * 智能导诊中的男性人体，各参数为身体部位对应的部位代码（顺序同 People）
 */
public class Man extends People {

    public Man(String head, String eye, String nose, String cavity, String ear, String cheek,
              String cervical, String sz, String hand, String pit, String abdomen,
              String back, String waist, String hip, String reproductive, String leg, String foot,
              String xy, String js, String pf, String other) {
        super(head, eye, nose, cavity, ear, cheek, cervical, sz, hand, pit, abdomen,
                back, waist, hip, reproductive, leg, foot, xy, js, pf, other);
    }

    @Override
    public int getSex() {
        // The only difference from Woman, which takes the same codes in the same order.
        return MALE;
    }
}

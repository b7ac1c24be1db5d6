/*
 * Abstract patient model for a body-part guide: it stores one free-text string per body region
 * plus four further strings, and holds three layouts for the head, front and back views.
 * Subclasses supply only the sex through getSex; MALE and FEMALE are the codes declared for it.
 * Every region value comes in through the one constructor and can later be replaced by its setter,
 * while the layouts start null and are attached through their own setters. get(int) then picks one
 * of the three layouts by a numeric view code.
 */
package com.valdavel.doctorQH.model;

import com.valdavel.doctorQH.view.ClinicGuideBaseLayout;

public abstract class People {
	/**
	 * Sex codes declared for use as getSex results.
	 */
	public static final int MALE = 1;
	public static final int FEMALE = 2;
	/**
	 * Protected so subclasses can reach the layouts directly; all three stay null until set.
	 */
	protected ClinicGuideBaseLayout bodyLayout;
	protected ClinicGuideBaseLayout backLayout;
	protected ClinicGuideBaseLayout headLayout;

	/**
	 * One string per body region, set by the constructor in the same order as its parameters.
	 */
	private String head;//头
	private String eye;//眼
	private String nose;//鼻
	private String cavity;//口腔
	private String ear;//耳
	private String cheek;//咽部
	private String cervical;//颈
	private String sz;//颈椎
	private String hand;//上肢
	private String pit;//胸部
	private String abdomen;//腹部
	private String back;//背部
	private String waist;//腰部
	private String hip;//臀部
	private String reproductive;//生殖器
	private String leg;//下肢
	private String foot;//足

	/**
	 * Four further strings with no region comment, taken by the constructor after the regions.
	 */
	private String xy;
	private String js;
	private String pf;
	private String other;

	/**
	 * Takes the seventeen region values first, then xy, js, pf and other; since every argument is
	 * a String, swapping two arguments at a call site compiles without error and files the text
	 * under the wrong region.
	 */
	public People(String head, String eye, String nose, String cavity, String ear, String cheek,
					String cervical, String sz, String hand, String pit, String abdomen,
					String back, String waist, String hip, String reproductive, String leg, String foot,
					String xy, String js, String pf, String other) {
		this.head = head;
		this.eye = eye;
		this.nose = nose;
		this.cavity = cavity;
		this.ear = ear;
		this.cheek = cheek;
		this.cervical = cervical;
		this.sz = sz;
		this.hand = hand;
		this.pit = pit;
		this.abdomen = abdomen;
		this.back = back;
		this.waist = waist;
		this.hip = hip;
		this.reproductive = reproductive;
		this.leg = leg;
		this.foot = foot;
		this.xy = xy;
		this.js = js;
		this.pf = pf;
		this.other = other;

	}

	public abstract int getSex();

	public String getHead() {
		return head;
	}

	public String getEye() {
		return eye;
	}

	public String getNose() {
		return nose;
	}

	public String getCavity() {
		return cavity;
	}

	public String getEar() {
		return ear;
	}

	public String getCheek() {
		return cheek;
	}

	public String getCervical() {
		return cervical;
	}

	public String getSz() {
		return sz;
	}

	public String getHand() {
		return hand;
	}

	public String getPit() {
		return pit;
	}

	public String getAbdomen() {
		return abdomen;
	}

	public String getBack() {
		return back;
	}

	public String getWaist() {
		return waist;
	}

	public String getHip() {
		return hip;
	}

	public String getReproductive() {
		return reproductive;
	}

	public String getLeg() {
		return leg;
	}

	public String getFoot() {
		return foot;
	}

	public String getXy() {
		return xy;
	}

	public String getJs() {
		return js;
	}

	public String getPf() {
		return pf;
	}

	public String getOther() {
		return other;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public void setEye(String eye) {
		this.eye = eye;
	}

	public void setNose(String nose) {
		this.nose = nose;
	}

	public void setCavity(String cavity) {
		this.cavity = cavity;
	}

	public void setEar(String ear) {
		this.ear = ear;
	}

	public void setCheek(String cheek) {
		this.cheek = cheek;
	}

	public void setCervical(String cervical) {
		this.cervical = cervical;
	}

	public void setSz(String sz) {
		this.sz = sz;
	}

	public void setHand(String hand) {
		this.hand = hand;
	}

	public void setPit(String pit) {
		this.pit = pit;
	}

	public void setAbdomen(String abdomen) {
		this.abdomen = abdomen;
	}

	public void setBack(String back) {
		this.back = back;
	}

	public void setWaist(String waist) {
		this.waist = waist;
	}

	public void setHip(String hip) {
		this.hip = hip;
	}

	public void setReproductive(String reproductive) {
		this.reproductive = reproductive;
	}

	public void setLeg(String leg) {
		this.leg = leg;
	}

	public void setFoot(String foot) {
		this.foot = foot;
	}

	public void setXy(String xy) {
		this.xy = xy;
	}

	public void setJs(String js) {
		this.js = js;
	}

	public void setPf(String pf) {
		this.pf = pf;
	}

	public void setOther(String other) {
		this.other = other;
	}

	/**
	 * The layout getters return whatever was last set, or null.
	 */
	public ClinicGuideBaseLayout getBodyLayout() {
		return bodyLayout;
	}

	public void setBodyLayout(ClinicGuideBaseLayout bodyLayout) {
		this.bodyLayout = bodyLayout;
	}

	public ClinicGuideBaseLayout getBackLayout() {
		return backLayout;
	}

	public void setBackLayout(ClinicGuideBaseLayout backLayout) {
		this.backLayout = backLayout;
	}

	public ClinicGuideBaseLayout getHeadLayout() {
		return headLayout;
	}

	public void setHeadLayout(ClinicGuideBaseLayout headLayout) {
		this.headLayout = headLayout;
	}

	// 16: 头部, 4: 正面, 8: 背面
	public ClinicGuideBaseLayout get(int index) {
		// Any code other than 16, 4 or 8 yields null, as does a listed code whose layout was never
		// set; for example get(8) before setBackLayout returns null.
		switch (index) {
			case 16:
				return headLayout;
			case 4:
				return bodyLayout;
			case 8:
				return backLayout;
			default:
				return null;
		}
	}
}

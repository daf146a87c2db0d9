/*
 * Pairs a referred person's first name with an integer status; JReferralData.parseJson builds
 * these.
 */
package air.animatorapp.android.Models;

public class JReferral {

	public String firstname;
	public int status;
	
	public JReferral(String fname, int sts) {
		this.firstname = fname;
		this.status = sts;
	}
}

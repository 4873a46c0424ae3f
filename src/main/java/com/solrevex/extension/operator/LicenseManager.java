/*
 * Checks a beta license by downloading a key from a fixed endpoint and writing the reply to
 * lib.txt in the working directory. It returns true only when the reply without its last four
 * characters equals a fixed code, and it prints a notice on success.
 */
package com.solrevex.extension.operator;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LicenseManager {

	public boolean Licensefetch() {
		String lic = null;
		File f = new File("lib.txt");
		try {
			BufferedReader br = new BufferedReader(new FileReader("lib.txt")); 
			lic = br.readLine();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String foundkey = "";
		String getlic="http://license-api.example/";
		try{

			HttpResponse<String> jsonResponse = Unirest.get(getlic).asString();
			// If the request fails, the outer catch only prints, foundkey stays empty and the
			// method returns false.
			foundkey += jsonResponse.getBody().toString();

			FileWriter fr = null;
			try {
				// Overwrites lib.txt with the whole reply, trailing four characters included.
				fr = new FileWriter(f);
				fr.write(foundkey);
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// the last four characters of the response are not part of the key
		String code = foundkey.substring(0, Math.max(0, foundkey.length()-4));
		String codebey = "";
		// The expected code is the decimal text of four ints joined together, eight digits in all.
		codebey+=String.valueOf(66)+String.valueOf(69)+String.valueOf(84)+String.valueOf(65);
		if(code.equals(codebey)){
			System.out.println("***************\n" + ".\n" + ".\n"
					+ "Beta License Activated. Kindly contact the Contoso Group for more details and added customizations.\n"
					+ ".\n" + ".\n" + ".****************");
			return true;
		}
		else{
			return false;
		}
	}
}

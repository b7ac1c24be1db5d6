/*
 * Runs a fixed command from SHELL_CMD as a child process and returns its standard output as a list
 * of lines.
 */
package com.valdavel.doctorQH.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ExecShell {

    public static enum SHELL_CMD {
        /**
         * Checks whether an su binary is on the path by running which with su as its argument.
         */
        check_su_binary(new String[] {"/system/xbin/which", "su"});

        String[] command;

        SHELL_CMD(String[] command){
            this.command = command;
        }
    }

    public ArrayList<String> executeCommand(SHELL_CMD shellCmd){
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess = null;
        try {
            // The array form runs the program directly with its arguments, without a shell. If the
            // process cannot start, the method returns null instead of a list.
            localProcess = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception e) {
            return null;
        }
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(localProcess.getOutputStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
        try {
            // Reads stdout until EOF and keeps each line. The process and its streams are released afterwards.
            while ((line = in.readLine()) != null) {
                fullResponse.add(line);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            try { out.close(); } catch (Exception e) { }
            try { in.close(); } catch (Exception e) { }
            localProcess.destroy();
        }
        // An empty list means the process printed nothing on standard output, for example when
        // which finds no su; standard error is never read.
        return fullResponse;
    }

}

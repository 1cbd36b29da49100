/*
 * Extracts dump_syms.exe and sym_to_stif.exe from the classpath into the current directory. It
 * then runs sym_to_stif with the app id, version, key, PDB directory and build number, echoing the
 * tool's output. The shared symbolFileInfo is returned unfilled, so the uploadSymbolFile call in
 * runTask finds no file and skips the upload.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class WindowsSymbolTask extends BaseSymbolTask{
    @Override
    public SymbolFileInfo packSymbolFile() throws IOException, SymbolTaskException, TaskException, ParserConfigurationException, SAXException, ParseException {
        super.packSymbolFile();
        logger.info("workspace:{}", task.getBkWorkspace());
        logger.info("buildPackageType:{}", task.getBuildPackageType());
        String symbolPath = task.getSymbolPath();
        Resource dumpsyms = new ClasspathResource("Windows_SymbolTools/dump_syms.exe");
        Resource symtoStif = new ClasspathResource("Windows_SymbolTools/sym_to_stif.exe");
        FileOutputStream dumpSymsOut = new FileOutputStream("./dump_syms.exe");
        FileOutputStream symToStifOut = new FileOutputStream("./sym_to_stif.exe");

        IOUtils.copy(dumpsyms.getInputStream(), dumpSymsOut);
        IOUtils.copy(symtoStif.getInputStream(), symToStifOut);
        System.out.println("copy over");

        File file = new File("./sym_to_stif.exe");
        System.out.println(file.getPath());

        // This joined string is only printed. The process runs from commandArgs, where each value
        // stays one argument even if a path contains spaces, and a null value becomes the text
        // "null".
        String suffix = " -appid " + task.getSecretInputAppId() + " -v " + task.getVersion() + " -platform 10" + " -appkey " + task.getSecretInputKey() + " -pdbDir " + symbolPath + " -buildID " + task.getBuildNo();
        String command = file.getPath() + suffix;
        String[] commandArgs = {
                file.getPath(),
                "-appid", String.valueOf(task.getSecretInputAppId()),
                "-v", String.valueOf(task.getVersion()),
                "-platform", "10",
                "-appkey", String.valueOf(task.getSecretInputKey()),
                "-pdbDir", String.valueOf(symbolPath),
                "-buildID", String.valueOf(task.getBuildNo())
        };

        // Closing the output streams before exec releases the handles on the extracted files
        // before sym_to_stif starts.
        dumpsyms.getInputStream().close();
        symtoStif.getInputStream().close();
        dumpSymsOut.close();
        symToStifOut.close();

        // Mask the app key before printing the command
        String secretKey = task.getSecretInputKey();
        // With the key "k1", "-appkey k1" prints as "-appkey ******"; any other occurrence of the
        // same text is masked too.
        System.out.println(StringUtils.isEmpty(secretKey) ? command : command.replace(secretKey, "******"));

        printProcessOutput(Runtime.getRuntime().exec(commandArgs));
        return symbolFileInfo;
    }

    /**
     * Runtime.exec with a single string splits it on whitespace, so a path containing spaces
     * becomes several arguments here.
     */
    public static void executeCommand(String command) throws IOException, SymbolTaskException {
        printProcessOutput(Runtime.getRuntime().exec(command));
    }

    /**
     * Reads stdout to its end while another thread collects stderr, then prints stderr. A non-zero
     * exit code is reported as a user error with code 2012 rather than thrown.
     */
    private static void printProcessOutput(Process process) throws IOException, SymbolTaskException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // Collected alongside stdout, so a tool that writes much to stderr can't block on a full pipe
        FutureTask<List<String>> errorLines = new FutureTask<>(() -> IOUtils.readLines(errorReader));
        new Thread(errorLines).start();
        // Get the standard output of the command
        String line;
        System.out.println("Here is the standard output of the command:\n");
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }

        System.out.println("Here is the standard error of the command (if any):\n");
        // Get the exit code of the command; the streams can end before the process has been reaped
        int exitCode;
        try {
            // get() blocks until the stderr thread reaches end of stream; waitFor then collects
            // the exit code.
            for (String errorLine : errorLines.get()) {
                System.out.println(errorLine);
            }
            exitCode = process.waitFor();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt, or a failure while reading stderr, is rethrown as IOException; the
            // readers are still closed in finally.
            throw new IOException(e);
        } finally {
            reader.close();
            errorReader.close();
        }
        System.out.println("Windows Error Code is: " + exitCode);
        if (exitCode != 0) {
            ErrorReporter.report("Windows Symbol Tools Error", ErrorCategory.USER.getNum(), 2012);
        }
    }
}

/*
 * Round-trips a PLCopen XML project. The file named by the first argument is read with XStream and
 * turned into a program under the CODESYS dialect. PlcOpenSaver writes it back to a project
 * object, which is printed as XML between separator lines so the output can be compared with the
 * input.
 */
package arcade.commandline;

import arcade.parser.plc.st.Dialect;
import arcade.simulator.plc.plcopen.PlcOpenProgram;
import arcade.simulator.plc.plcopen.PlcOpenSaver;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;

import com.thoughtworks.xstream.XStream;

import java.io.File;

/**
 * Loads a plcopen file
 */
public class PlcOpenLoader {

    public static void main(String[] args) {
        ClassLoader.getSystemClassLoader().setDefaultAssertionStatus(true);

        XStream projectXstream = PlcOpenProject.createProjectXStream(false);
        PlcOpenProject project = (PlcOpenProject) projectXstream.fromXML(new File(args[0]));
        PlcOpenProgram program = new PlcOpenProgram(project, Dialect.CODESYS);
        PlcOpenSaver saver = new PlcOpenSaver(program);

        PlcOpenProject savedProject = saver.save();
        String savedXml = PlcOpenProject.createProjectXStream(false).toXML(savedProject);
        System.out.println("saved xml:");
        System.out.println("------------------");
        System.out.println(savedXml);
        System.out.println("------------------");

    }
    
}

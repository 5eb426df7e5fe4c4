var input = new java.io.BufferedReader(new java.io.InputStreamReader(event.getProperty("event.inputstream")));
var output = new java.io.PrintStream(event.getProperty("event.outputstream"));
output.println(event.getProperty("tcp.remoteIP") + " said: " + input.readLine());

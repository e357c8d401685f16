package fr.quanenix.finances.cp.buildtools;

public class FormatReleaseNumber {
	public static void main(String[] args){
		if (args.length > 0){
			String[] releaseNumbers = args[0].split("\\.");
			StringBuilder output = new StringBuilder();
			for (String s: releaseNumbers){
				if (s.length() < 2){
					output.append("0");
				}
				output.append(s).append("-");
			}
			// Every segment is followed by '-', so this drops only the trailing one.
			output.deleteCharAt(output.length()-1);
			System.out.print(output.toString());
		}
	}
}

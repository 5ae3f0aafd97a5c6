package org.cydarel.paicalculator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes CSV as lists of column-name to value maps; the first line of a file is always
 * the header, and every failure is logged and reported through the return value instead of thrown.
 */
public class CSVHandler {
    private static final String TAG = "CSVHandler";

    /**
     * Writes a new CSV file with the given data, overwriting if exists.
     * Creates directories as needed. Handles escaping for fields with commas/quotes/newlines.
     * @param file The File to write to.
     * @param data List of key-value maps where each map represents a row.
     * @return true if write succeeded, false otherwise.
     */
    public boolean writeCSV(File file, List<Map<String, String>> data) {
        Log.i(TAG, "writeCSV called for file: " + (file != null ? file.getAbsolutePath() : "null") + 
              " with " + (data != null ? data.size() : 0) + " rows");
        
        if (file == null) {
            Log.e(TAG, "File parameter is null");
            return false;
        }
        
        if (data == null || data.isEmpty()) {
            Log.w(TAG, "No data provided to writeCSV, creating empty file: " + file.getAbsolutePath());
            // An existing file is emptied by createEmptyFile. This runs before the parent
            // directories are made, so a missing parent directory yields false.
            return createEmptyFile(file);
        }

        // Create parent directories if they don't exist
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create directory: " + parentDir.getAbsolutePath());
                return false;
            }
        }

        // FileWriter without the append flag truncates, so any previous contents are replaced.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // Get column names from first row
            Map<String, String> firstRow = data.get(0);
            // Column order follows the first row's keySet iteration order, which for a HashMap is
            // not insertion order. Keys found only in later rows are never written.
            List<String> columns = new ArrayList<>(firstRow.keySet());
            Log.d(TAG, "Writing CSV with headers: " + columns);

            // Write header row with proper escaping
            writeEscapedLine(writer, columns);

            // Write data rows with null checks
            List<String> rowValues = new ArrayList<>(columns.size());
            int rowCount = 0;
            for (Map<String, String> row : data) {
                rowValues.clear();
                for (String col : columns) {
                    String val = row.get(col);
                    // Handle null values and log any issues
                    if (val == null) {
                        // rowCount is the zero-based index of the data row, not counting the
                        // header.
                        Log.w(TAG, "Null value found for header '" + col + "' in row " + rowCount);
                    }
                    rowValues.add(val != null ? val : "");
                }
                writeEscapedLine(writer, rowValues);
                rowCount++;
            }
            
            Log.i(TAG, "Successfully wrote " + rowCount + " rows to " + file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write CSV file: " + file.getAbsolutePath(), e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error writing CSV: " + file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Appends new data rows to an existing CSV file.
     * Creates the file with headers if it doesn't exist.
     * Strict validation ensures data structure matches existing file if present.
     * @param file The File to append to.
     * @param newData List of key-value maps where each map represents a row to append.
     * @return true if append succeeded, false otherwise.
     */
    public boolean appendToCSV(File file, List<Map<String, String>> newData) {
        Log.i(TAG, "appendToCSV called for file: " + (file != null ? file.getAbsolutePath() : "null") + 
              " with " + (newData != null ? newData.size() : 0) + " rows");
        
        if (file == null) {
            Log.e(TAG, "File parameter is null");
            return false;
        }
        
        // Returns true without touching the file, so no header is created for an empty batch.
        if (newData == null || newData.isEmpty()) {
            Log.w(TAG, "No data provided to appendToCSV");
            // If there's no data to append, that's not an error
            return true;
        }

        // Create parent directories if they don't exist
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create directory: " + parentDir.getAbsolutePath());
                return false;
            }
        }

        // Evaluated before the append-mode writer is opened, because opening it creates the file.
        // A file that exists with zero length is treated as new and gets a header.
        boolean fileExists = file.exists() && file.length() > 0;
        List<String> columns = new ArrayList<>();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) { // Append mode
            // Case 1: File doesn't exist or is empty - create with new headers
            if (!fileExists) {
                // A new file's header comes from the first row's keys. Later rows lacking a key
                // get an empty field.
                columns = new ArrayList<>(newData.get(0).keySet());
                writeEscapedLine(writer, columns);
                Log.d(TAG, "Creating new file with headers: " + columns);
            } 
            // Case 2: File exists - validate headers match
            else {
                // No row has been written through the open writer yet, so this reads only the
                // existing contents.
                List<String> existingHeaders = readHeader(file);
                // The existing header order decides the column order. Keys not in it are dropped
                // from every row.
                columns = existingHeaders; // Use existing headers for consistency
                Log.d(TAG, "Existing file headers: " + existingHeaders);
                
                // Validate that the new data has the same structure
                if (!validateDataStructure(existingHeaders, newData)) {
                    Log.e(TAG, "New data structure does not match existing CSV file");
                    // Returning here writes nothing, since no rows have been sent to the writer
                    // yet.
                    return false;
                }
            }

            // Write data rows using the same column order
            List<String> rowValues = new ArrayList<>(columns.size());
            int rowCount = 0;
            for (Map<String, String> row : newData) {
                rowValues.clear();
                for (String col : columns) {
                    String val = row.get(col);
                    rowValues.add(val != null ? val : "");
                }
                writeEscapedLine(writer, rowValues);
                rowCount++;
            }
            
            Log.i(TAG, "Successfully appended " + rowCount + " rows to " + file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to append to CSV file: " + file.getAbsolutePath(), e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error appending to CSV: " + file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Reads just the header row from a CSV file.
     * Used for validation and structure checking.
     * @param file The CSV file to read header from
     * @return List of column names from the header row
     * @throws IOException if the file cannot be read or is empty
     */
    private List<String> readHeader(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("File does not exist: " + file.getAbsolutePath());
        }
        
        if (file.length() == 0) {
            throw new IOException("File is empty: " + file.getAbsolutePath());
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String headerLine = reader.readLine();
            if (headerLine == null || headerLine.trim().isEmpty()) {
                throw new IOException("File exists but has no header or is empty");
            }
            
            return parseCSVLine(headerLine);
        }
    }

    /**
     * Validates that new data structure matches the existing file structure.
     * Uses strict validation.
     * @param existingHeaders List of column names from existing file
     * @param newData New data to be appended
     * @return true if structure is compatible, false otherwise
     */
    private boolean validateDataStructure(List<String> existingHeaders, List<Map<String, String>> newData) {
        if (newData.isEmpty()) {
            Log.w(TAG, "No data to validate");
            return true; // No data is technically valid for appending
        }
        
        // Check if the new data contains all required headers
        Set<String> newDataKeys = newData.get(0).keySet();
        
        // Strict validation - new data must contain all headers from existing file
        if (!newDataKeys.containsAll(existingHeaders)) {
            Set<String> missingHeaders = new HashSet<>(existingHeaders);
            missingHeaders.removeAll(newDataKeys);
            Log.e(TAG, "New data missing required headers: " + missingHeaders + 
                  ". Expected: " + existingHeaders + ", Found: " + newDataKeys);
            return false;
        }
        
        // New data can have additional columns, but they will be ignored
        if (!existingHeaders.containsAll(newDataKeys)) {
            Set<String> extraHeaders = new HashSet<>(newDataKeys);
            extraHeaders.removeAll(existingHeaders);
            Log.w(TAG, "New data contains extra headers that will be ignored: " + extraHeaders);
        }
        
        // Validate each row has the required headers
        for (int i = 0; i < newData.size(); i++) {
            Map<String, String> row = newData.get(i);
            if (!row.keySet().containsAll(existingHeaders)) {
                Log.e(TAG, "Row " + i + " missing some headers. Expected: " + existingHeaders);
                return false;
            }
        }
        
        return true;
    }

    /**
     * Writes a line with proper CSV escaping.
     * Handles fields containing commas, quotes, or newlines.
     * @param writer The BufferedWriter to write to
     * @param fields List of field values to write
     * @throws IOException if write fails
     */
    private void writeEscapedLine(BufferedWriter writer, List<String> fields) throws IOException {
        // An empty field list produces a blank line, which readCSV skips.
        if (fields.isEmpty()) {
            writer.newLine();
            return;
        }
        
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                line.append(',');
            }
            
            String field = fields.get(i);
            // Only fields containing a comma, LF or quote are quoted. For example, a"b,c is
            // written as "a""b,c".
            if (field != null && (field.contains(",") || field.contains("\n") || field.contains("\""))) {
                // Escape double quotes by doubling them and wrap field in quotes
                line.append('"')
                    .append(field.replace("\"", "\"\""))
                    .append('"');
            } else {
                // A null field is appended through StringBuilder.append rather than as an empty
                // string. The write paths above replace nulls with "" before calling this.
                line.append(field);
            }
        }
        
        writer.write(line.toString());
        writer.newLine();
    }

    /**
     * Reads a CSV file into a list of Maps for each row.
     * Handles quoted fields with commas or quotes.
     * @param file The File to read.
     * @return List of rows, each a Map of column name to value.
     */
    public List<Map<String, String>> readCSV(File file) {
        List<Map<String, String>> dataList = new ArrayList<>();
        
        if (file == null) {
            Log.e(TAG, "File parameter is null in readCSV");
            return dataList; // Return empty list rather than null
        }
        
        if (!file.exists()) {
            Log.w(TAG, "File does not exist: " + file.getAbsolutePath());
            return dataList;
        }
        
        if (file.length() == 0) {
            Log.w(TAG, "File is empty: " + file.getAbsolutePath());
            return dataList;
        }
        
        // Input is read one physical line at a time; a line with an open quote is joined with
        // the next, so a field that writeEscapedLine quoted across lines stays one field.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            List<String> columns = null;
            String line;
            int lineNumber = 0;
            int dataRows = 0;
            
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                String next;
                while (line.chars().filter(ch -> ch == '"').count() % 2 != 0 && (next = reader.readLine()) != null) {
                    line += "\n" + next;
                    lineNumber++;
                }
                
                // Skip empty lines
                if (line.trim().isEmpty()) {
                    Log.d(TAG, "Skipping empty line " + lineNumber);
                    continue;
                }
                
                // Handle quoted fields with possible commas inside
                List<String> tokens = parseCSVLine(line);
                
                // The first non-blank line becomes the header.
                if (columns == null) {
                    columns = tokens;
                    
                    // Validate that we have column headers
                    if (columns == null || columns.isEmpty()) {
                        Log.e(TAG, "No valid column headers found in file");
                        return dataList; // Return empty list
                    }
                    
                    Log.d(TAG, "CSV headers found: " + columns);
                    continue;
                }
                
                // Skip lines without tokens
                if (tokens == null || tokens.isEmpty()) {
                    Log.w(TAG, "Skipping invalid row at line " + lineNumber);
                    continue;
                }
                
                // HashMap does not keep column order. Passing these rows to writeCSV orders
                // columns by the map's iteration order. With duplicate header names, the later
                // column's value overwrites the earlier one.
                Map<String, String> rowMap = new HashMap<>();
                
                // Handle missing values if token count doesn't match column count
                int validFields = Math.min(tokens.size(), columns.size());
                for (int i = 0; i < validFields; i++) {
                    String key = columns.get(i);
                    String value = tokens.get(i);
                    rowMap.put(key, value);
                }
                
                // If we have missing columns, log a warning but continue processing
                if (tokens.size() != columns.size()) {
                    Log.w(TAG, "Line " + lineNumber + ": Column count mismatch. " +
                          "Expected " + columns.size() + ", found " + tokens.size());
                }
                
                dataList.add(rowMap);
                dataRows++;
            }
            
            Log.i(TAG, "Successfully read " + dataRows + " data rows from " + file.getAbsolutePath());
            return dataList;
        } catch (IOException e) {
            Log.e(TAG, "Error reading CSV file: " + file.getAbsolutePath(), e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error reading CSV: " + file.getAbsolutePath(), e);
        }
        
        // Return whatever was successfully read, or empty list if nothing was read
        return dataList;
    }
    
    /**
     * Parses a CSV line into individual fields, handling quoted fields with commas.
     * @param line The CSV line to parse
     * @return List of field values
     */
    private List<String> parseCSVLine(String line) {
        // Always returns at least one field. An empty line gives [""], and a trailing comma adds
        // an empty last field. For example, a,"b,""c""", parses to [a, b,"c", ""].
        List<String> result = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        boolean inQuotes = false;
        
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            
            if (c == '"') {
                // Handle double quotes if they appear within quoted fields
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    currentField.append('"');
                    i++; // Skip the second quote
                } else {
                    // Toggle quote state
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {
                // End of field (comma outside quotes)
                result.add(currentField.toString().trim());
                // Each finished field is trimmed after its quotes are removed, so leading and
                // trailing spaces inside quotes are lost as well.
                currentField = new StringBuilder();
            } else {
                // Add character to current field
                currentField.append(c);
            }
        }
        
        // Add the last field
        result.add(currentField.toString().trim());
        
        return result;
    }
    
    /**
     * Creates an empty file.
     * @param file The file to create
     * @return true if creation succeeded or an existing file was emptied, false otherwise
     */
    private boolean createEmptyFile(File file) {
        try {
            // createNewFile returns false when the file already exists. That file is truncated,
            // so none of its old rows remain.
            if (file.createNewFile()) {
                Log.d(TAG, "Created empty file: " + file.getAbsolutePath());
                return true;
            } else {
                // File probably already exists
                Log.w(TAG, "File already exists or cannot be created: " + file.getAbsolutePath());
                new FileWriter(file).close();
                return true; // Consider this a success since the file is now empty
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to create empty file: " + file.getAbsolutePath(), e);
            return false;
        }
    }
}

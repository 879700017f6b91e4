/*
 * These tests drive Main.main end to end on real xlsx, pptx and docx files saved into a JUnit
 * temporary directory. The arguments are the target file, the image path and a mode, where "1"
 * adds a background image and "0" removes it. Each test builds a small document with POI, saves
 * it, runs main once or twice, then reopens the file and inspects its XML or its relations
 * directly. Running mode "1" twice checks that adding again does not stack a second image. Every
 * test calls png() first, because run always passes the mark.png that png() writes.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.microsoft.schemas.vml.CTGroup;
import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.w3c.dom.Element;

class MainTest {
    /**
     * Namespaces for querying the raw DOM: SHEET_NS finds sheet picture elements, and REL_NS reads
     * the relationship id on the watermark shape's first child.
     */
    private static final String SHEET_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * JUnit injects a fresh directory for each test, so the fixed names t.xlsx, t.pptx, t.docx and
     * mark.png never collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes one 40 by 30 PNG to mark.png and returns the same bytes, so tests can compare them
     * with the stored picture data. The 40 and 30 reappear as the expected shape size in the pptx
     * and docx tests.
     */
    private byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        Files.write(dir.resolve("mark.png"), out.toByteArray());
        return out.toByteArray();
    }

    /**
     * Closes the document after writing it, so callers must not use it again; the returned path
     * string is handed straight to main.
     */
    private String save(POIXMLDocument doc, String name) throws Exception {
        Path file = dir.resolve(name);
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            doc.write(out);
        }
        doc.close();
        return file.toString();
    }

    /**
     * Main expects the arguments in the order file, image, mode.
     */
    private void run(String file, String mode) throws Exception {
        Main.main(new String[]{file, dir.resolve("mark.png").toString(), mode});
    }

    /**
     * Two sheets, so the per-sheet checks cover more than the first sheet.
     */
    private String twoSheets() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook.createSheet("a");
        workbook.createSheet("b");
        return save(workbook, "t.xlsx");
    }

    @Test
    void xlsxAddPutsOneBackgroundOnEverySheet() throws Exception {
        byte[] image = png();
        String file = twoSheets();
        run(file, "1");
        run(file, "1");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals(2, workbook.getNumberOfSheets());
            for (org.apache.poi.ss.usermodel.Sheet s : workbook) {
                XSSFSheet sheet = (XSSFSheet) s;
                // Counting elements in the DOM catches duplicates; getPicture alone would show
                // only one picture element even if the second run had added another.
                assertEquals(1, ((Element) sheet.getCTWorksheet().getDomNode()).getElementsByTagNameNS(SHEET_NS, "picture").getLength());
                // The picture element holds a relationship id, which must resolve to picture data
                // with exactly the bytes of mark.png.
                String rId = sheet.getCTWorksheet().getPicture().getId();
                assertArrayEquals(image, ((XSSFPictureData) sheet.getRelationById(rId)).getData());
            }
        }
    }

    @Test
    void xlsxRemoveClearsEverySheetBackground() throws Exception {
        png();
        String file = twoSheets();
        run(file, "1");
        run(file, "0");
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            for (org.apache.poi.ss.usermodel.Sheet sheet : workbook) {
                // After mode "0", no sheet keeps a picture element.
                assertFalse(((XSSFSheet) sheet).getCTWorksheet().isSetPicture());
            }
        }
    }

    @Test
    void xlsxDeletesOnlyTheBackgroundImagePlacedOnSheet() throws Exception {
        byte[] image = png();
        XSSFWorkbook workbook = new XSSFWorkbook();
        int idx = workbook.addPicture(image, Workbook.PICTURE_TYPE_PNG);
        XSSFDrawing drawing = workbook.createSheet("p").createDrawingPatriarch();
        // Both pictures share one image but sit at different anchors (columns 1 to 3 and 4 to 6);
        // only the first is named BackgroundImage.
        drawing.createPicture(new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 3, 5), idx).getCTPicture().getNvPicPr().getCNvPr().setName("BackgroundImage");
        drawing.createPicture(new XSSFClientAnchor(0, 0, 0, 0, 4, 1, 6, 5), idx).getCTPicture().getNvPicPr().getCNvPr().setName("Logo");
        String file = save(workbook, "pic.xlsx");
        // Mode "0" runs first and deletes the BackgroundImage shape. The later mode "1" run must
        // still leave only Logo in the drawing, so adding a background does not create a drawing
        // shape.
        for (String mode : new String[]{"0", "1"}) {
            run(file, mode);
            try (XSSFWorkbook saved = new XSSFWorkbook(new FileInputStream(file))) {
                List<XSSFShape> shapes = saved.getSheetAt(0).getDrawingPatriarch().getShapes();
                assertEquals(1, shapes.size(), mode);
                assertEquals("Logo", shapes.get(0).getShapeName(), mode);
            }
        }
    }

    private String slideShow() throws Exception {
        XMLSlideShow ppt = new XMLSlideShow();
        ppt.createSlide();
        return save(ppt, "t.pptx");
    }

    /**
     * Counts only picture shapes with the exact name BackgroundImage; other shapes on the layout
     * are ignored.
     */
    private int countBackgrounds(XSLFSlideLayout layout) {
        int count = 0;
        for (XSLFShape shape : layout.getShapes()) {
            if (shape instanceof XSLFPictureShape && "BackgroundImage".equals(shape.getShapeName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    void pptxAddCentresOneBackgroundImageOnEveryLayout() throws Exception {
        png();
        String file = slideShow();
        run(file, "1");
        run(file, "1");
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(file))) {
            Dimension page = ppt.getPageSize();
            // The expected anchor centres a 40 by 30 box on the page. For example, a 720 by 540
            // page gives (340, 255, 40, 30), and integer division rounds odd remainders down.
            Rectangle centred = new Rectangle((page.width - 40) / 2, (page.height - 30) / 2, 40, 30);
            XSLFSlideLayout[] layouts = ppt.getSlideMasters().get(0).getSlideLayouts();
            // More than one layout must exist, so the loop shows the image goes on every layout
            // and not only the first.
            assertTrue(layouts.length > 1);
            for (XSLFSlideLayout layout : layouts) {
                assertEquals(1, countBackgrounds(layout));
                for (XSLFShape shape : layout.getShapes()) {
                    if ("BackgroundImage".equals(shape.getShapeName())) {
                        // Every BackgroundImage shape on the layout must have exactly the centred
                        // anchor.
                        assertEquals(centred, shape.getAnchor());
                    }
                }
            }
        }
    }

    @Test
    void pptxRemoveLeavesNoBackgroundImage() throws Exception {
        png();
        String file = slideShow();
        run(file, "1");
        run(file, "0");
        try (XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(file))) {
            for (XSLFSlideLayout layout : ppt.getSlideMasters().get(0).getSlideLayouts()) {
                assertEquals(0, countBackgrounds(layout));
            }
        }
    }

    private String document() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("body");
        return save(doc, "t.docx");
    }

    /**
     * Assumes the watermark is the first pict of the last run in the header's first paragraph.
     */
    private CTPicture lastPict(XWPFHeader header) {
        CTR[] runs = header.getParagraphArray(0).getCTP().getRArray();
        return runs[runs.length - 1].getPictArray(0);
    }

    @Test
    void docxAddPutsWatermarkIntoTheOneHeader() throws Exception {
        byte[] image = png();
        String file = document();
        run(file, "1");
        run(file, "1");
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            // The fresh document has no header, so main must create exactly one, even after two
            // add runs.
            assertEquals(1, doc.getHeaderList().size());
            XWPFHeader header = doc.getHeaderArray(0);
            CTR[] runs = header.getParagraphArray(0).getCTP().getRArray();
            // The paragraph holds exactly two runs: one whose pict has no children, then the
            // watermark. A second add run must not append a third.
            assertEquals(2, runs.length);
            assertEquals(0, runs[0].getPictArray(0).getDomNode().getChildNodes().getLength());
            Element shape = (Element) lastPict(header).getDomNode().getFirstChild();
            assertEquals("WordPictureWatermark", shape.getAttribute("id"));
            // The style carries the image's own pixel size, 40 by 30.
            assertTrue(shape.getAttribute("style").contains(";width:40;height:30;"));
            // The shape's first child holds the relationship id, which must resolve in the header
            // to the mark.png bytes.
            String rId = ((Element) shape.getFirstChild()).getAttributeNS(REL_NS, "id");
            assertArrayEquals(image, ((XWPFPictureData) header.getRelationById(rId)).getData());
        }
    }

    @Test
    void docxRemoveEmptiesThePictAndKeepsOtherHeaderPictures() throws Exception {
        png();
        XWPFDocument logo = new XWPFDocument();
        CTGroup group = CTGroup.Factory.newInstance();
        group.addNewShape().setId("Logo");
        // The header starts with one run whose pict holds a group containing a shape with id Logo,
        // unrelated to the watermark.
        logo.createHeader(HeaderFooterType.DEFAULT).createParagraph().getCTP().addNewR().addNewPict().set(group);
        String file = save(logo, "logo.docx");
        run(file, "1");
        run(file, "0");
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            XWPFHeader header = doc.getHeaderArray(0);
            // The Logo pict stays in the first run after add and remove.
            assertEquals("Logo", ((Element) header.getParagraphArray(0).getCTP().getRArray(0).getPictArray(0).getDomNode().getFirstChild()).getAttribute("id"));
            // Removal empties the watermark pict's children but leaves the pict element itself in
            // the last run.
            assertEquals(0, lastPict(header).getDomNode().getChildNodes().getLength());
        }
    }

    @Test
    void badArgumentsPrintTheirMessageAndLeaveTheFile() throws Exception {
        png();
        String xlsx = twoSheets();
        Path txt = Files.write(dir.resolve("t.txt"), "text".getBytes("UTF-8"));
        byte[] before = Files.readAllBytes(dir.resolve("t.xlsx"));
        // In each case the first entry is the text expected in the output and the rest are the
        // arguments passed to main. The first case passes only two arguments, and the last points
        // at a plain text file.
        String[][] cases = {
                {"需要三个参数", xlsx, "mark.png"},
                {"必须是一个整数", xlsx, "mark.png", "a"},
                {"必须是 0 或 1", xlsx, "mark.png", "2"},
                {"File does not exist", dir.resolve("none.docx").toString(), "mark.png", "1"},
                {"Unsupported file type: txt", txt.toString(), "mark.png", "1"},
        };
        // The real stdout is kept and restored in finally, so output stays captured for only one
        // case even if main throws.
        PrintStream stdout = System.out;
        for (String[] c : cases) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true, "UTF-8"));
            try {
                Main.main(java.util.Arrays.copyOfRange(c, 1, c.length));
            } finally {
                System.setOut(stdout);
            }
            assertTrue(out.toString("UTF-8").contains(c[0]), c[0]);
        }
        // None of the cases may rewrite the xlsx or the txt file; main only prints its message.
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("t.xlsx")));
        assertEquals("text", new String(Files.readAllBytes(txt), "UTF-8"));
    }
}

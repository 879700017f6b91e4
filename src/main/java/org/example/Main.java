/*
 * Command-line tool that adds or removes a full-page image in an Office Open XML file and saves
 * the result over the same path: a VML header picture in DOCX, a centred picture on slide layouts
 * in PPTX, and a sheet background in XLSX. main checks the three arguments and picks a branch by
 * file extension and by the 0/1 flag. Each branch loads the package with Apache POI, edits it, and
 * writes it back. Earlier images are found through two shared markers: a shape name for PPTX and
 * XLSX pictures, and a VML shape id searched for inside DOCX header pictures. Each add method
 * first clears what those markers identify, so repeated runs replace the image rather than stack
 * it.
 */
package org.example;

import com.microsoft.schemas.vml.CTGroup;
import com.microsoft.schemas.vml.CTImageData;
import com.microsoft.schemas.vml.CTShape;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main {
    /**
     * Shape name given to each added PPTX layout picture; the PPTX and XLSX removal loops match
     * pictures on this exact name, so changing it leaves images from earlier runs undetected.
     */
    private static final String BACKGROUND_IMAGE_NAME = "BackgroundImage";
    /**
     * Written as the VML shape id of the DOCX header watermark; clearing matches it as a substring
     * of a header picture's XML text, so other header pictures are left alone.
     */
    private static final String WATERMARK_SHAPE_ID = "WordPictureWatermark";

    public static void main(String[] args) throws IOException, InvalidFormatException {
        long startTime = System.currentTimeMillis();  // 记录开始时间

        // All three arguments are required; extra arguments are ignored.
        if (args.length < 3) {
            System.out.println("错误: 需要三个参数。");
            System.out.println("用法: java -jar <filePath> <backgroundImagePath> <isAddMark>");
            return;
        }

        String filePath = args[0];
        String backgroundImagePath = args[1];
        int isAddMark;
        try {
            // Only 1 (add) or 0 (remove) is accepted; anything else, including non-numeric text,
            // prints an error and exits before the file is touched.
            isAddMark = Integer.parseInt(args[2]);
            if (isAddMark != 0 && isAddMark != 1) {
                System.out.println("错误: 第三个参数必须是 0 或 1。");
                return;
            }
        } catch (NumberFormatException e) {
            System.out.println("错误: 第三个参数必须是一个整数。");
            return;
        }

        System.out.println("输入数据：" + filePath);
        System.out.println("输入数据：" + backgroundImagePath);
        System.out.println("输入数据：" + isAddMark);

        // Only the document path is checked here; the image path is first opened by the add
        // branches, and only when adding.
        File file = new File(filePath);
        if (!file.exists()) {
            System.out.println("File does not exist: " + filePath);
            return;
        }

        // The extension decides the format and is compared ignoring case, so 'Report.XLSX' goes to
        // the XLSX branch, while a name without a dot yields an empty string and ends in the
        // unsupported message.
        String fileType = getFileExtension(filePath);

        // Raises the number of zip entries POI accepts when opening a package, so documents with
        // many parts can load; it has to run before any workbook, slide show or document is
        // opened.
        ZipSecureFile.setMaxFileCount(10000);

        if ("xlsx".equalsIgnoreCase(fileType)) {
            if (isAddMark == 1) {
                addXlsxWaterMark(filePath, backgroundImagePath);
            } else {
                removeXlsxWaterMark(filePath);
            }
        } else if ("pptx".equalsIgnoreCase(fileType)) {
            if (isAddMark == 1) {
                addPptxBackgroundImage(filePath, backgroundImagePath);
                System.out.println("PPTX文件已成功修改并保存到：" + filePath);
            } else {
                removePptxBackgroundImages(filePath);
                System.out.println("PPTX文件已成功清理并保存到：" + filePath);
            }
        } else if ("docx".equalsIgnoreCase(fileType)) {
            if (isAddMark == 1) {
                addWatermark(filePath, backgroundImagePath);
                System.out.println("docx文件已成功修改并保存到：" + filePath);
            } else {
                removeWatermark(filePath);
                System.out.println("docx文件已成功清理并保存到：" + filePath);
            }
        } else {
            System.out.println("Unsupported file type: " + fileType);
        }

        // The timing covers argument checks, loading, editing and writing, and is also printed
        // after an unsupported type or a caught XLSX error.
        long endTime = System.currentTimeMillis();  // 记录结束时间
        long totalTime = endTime - startTime;  // 计算总执行时间
        System.out.println("总的执行时间: " + totalTime + " 毫秒");
    }

    /**
     * Rebuilds the DOCX watermark: first empties every header picture whose XML carries the
     * watermark id, then adds the image to the first header (creating a default one if there is
     * none) as a VML shape in a new run of that header's first paragraph, and finally overwrites
     * the source file.
     */
    public static void addWatermark(String docPath, String imgPath) throws InvalidFormatException, IOException {
        XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(docPath)));
        for (XWPFHeader header : doc.getHeaderList()) {
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                CTP ctp = paragraph.getCTP();
                for (CTR ctr : ctp.getRList()) {
                    for (CTPicture pict : ctr.getPictList()) {
                        if (!pict.xmlText().contains(WATERMARK_SHAPE_ID)) {
                            continue; // 只清除水印，保留页眉中的其他图片
                        }
                        // Removing the children empties the picture element in place while the
                        // element itself stays in its run; children are removed from the last
                        // index down because the NodeList is live and shrinks with each removal.
                        Node node = pict.getDomNode(); // 获取当前DOM节点
                        NodeList childNodes = node.getChildNodes();
                        for (int i = childNodes.getLength() - 1; i >= 0; i--) {
                            Node childNode = childNodes.item(i);
                            // 移除子节点
                            node.removeChild(childNode);
                        }
                    }
                }
            }
        }
        // The image file is read twice: this stream supplies the bytes stored in the package,
        // while ImageIO decodes the file only to learn its pixel size.
        FileInputStream is = new FileInputStream(new File(imgPath));
        BufferedImage bimg = ImageIO.read(new File(imgPath));
        int width  = bimg.getWidth();
        int height = bimg.getHeight();
        XWPFHeader header = doc.getHeaderList().isEmpty() ? null : doc.getHeaderArray(0);
        if(header == null) {
            header = doc.createHeader(HeaderFooterType.DEFAULT);
        }
        // The picture is always registered as PNG, whatever the file holds; the returned
        // relationship id is what the VML image data element points to.
        String pictureID = header.addPictureData(is, XWPFDocument.PICTURE_TYPE_PNG);
        // A header created just above may have no paragraph, and getParagraphArray(0) needs one.
        if (header.getParagraphs().size() == 0) {
            header.createParagraph();
        }
        CTP ctp = header.getParagraphArray(0).getCTP();
        CTR ctr = ctp.addNewR();
        CTPicture pict = ctr.addNewPict();
        CTGroup group = CTGroup.Factory.newInstance();
        CTShape shape = group.addNewShape();
        shape.setId(WATERMARK_SHAPE_ID);
        // Width and height are the image's pixel counts written as bare numbers; an 800x600 image
        // gives
        // 'position:absolute;width:800;height:600;rotation:0;mso-position-horizontal:center;mso-position-vertical:center;mso-position-horizontal-relative:margin;mso-position-vertical-relative:margin'.
        Style style = new Style(Integer.toString(width), Integer.toString(height), "0", "center", "center");
        shape.setStyle(style.getString());
        CTImageData imageData = shape.addNewImagedata();
        imageData.setId2(pictureID);
        // The group built outside the document replaces the contents of the new picture element,
        // carrying the shape with its id, style and image reference into the header.
        pict.set(group);
        // Writes over the input path; the document was fully loaded when opened, so the same file
        // can be the destination.
        try (OutputStream fileOut = new FileOutputStream(docPath)) {
            doc.write(fileOut);
        }
        is.close();
        doc.close();
    }

    /**
     * Same header scan as the first phase of addWatermark, followed by a save; the file is
     * rewritten even when no watermark was found.
     */
    public static void removeWatermark(String docPath) throws IOException {
        XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(docPath)));
        for (XWPFHeader header : doc.getHeaderList()) {
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                CTP ctp = paragraph.getCTP();
                for (CTR ctr : ctp.getRList()) {
                    for (CTPicture pict : ctr.getPictList()) {
                        if (!pict.xmlText().contains(WATERMARK_SHAPE_ID)) {
                            continue; // 只清除水印，保留页眉中的其他图片
                        }
                        Node node = pict.getDomNode();
                        NodeList childNodes = node.getChildNodes();
                        for (int i = childNodes.getLength() - 1; i >= 0; i--) {
                            Node childNode = childNodes.item(i);
                            node.removeChild(childNode);
                        }
                    }
                }
            }
        }
        try (OutputStream fileOut = new FileOutputStream(docPath)) {
            doc.write(fileOut);
        }
        doc.close();
    }

    /**
     * Holds the values for a VML inline style string; position and both relative anchors default
     * to absolute and margin, and only size, rotation and the two alignments come from the
     * constructor.
     */
    public static class Style {
        public String position = "absolute";
        public String width;
        public String height;
        public String rotation;
        public String position_horizontal = "center";
        public String position_horizontal_relative="margin";
        public String position_vertical = "center";
        public String position_vertical_relative = "margin";

        public Style(String width,String height,String rotation,String position_horizontal,String position_vertical) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.position_horizontal = position_horizontal;
            this.position_vertical = position_vertical;
        }

        /**
         * Joins name:value pairs with semicolons in a fixed order; fields are inserted as they
         * are, so a null field appears as the text 'null'.
         */
        public String getString() {
            return "position:" + this.position +
                    ";width:" + this.width +
                    ";height:" + this.height +
                    ";rotation:" + this.rotation +
                    ";mso-position-horizontal:" + this.position_horizontal +
                    ";mso-position-vertical:" + this.position_vertical +
                    ";mso-position-horizontal-relative:" + this.position_horizontal_relative +
                    ";mso-position-vertical-relative:" + this.position_vertical_relative;
        }
    }

    /**
     * Removes named background pictures from all slide layouts, adds the image to the slide show
     * once, and places a centred picture shape on layouts, so slides built on those layouts show
     * it.
     */
    private static void addPptxBackgroundImage(String pptxFilePath, String imagePath) throws IOException, InvalidFormatException {
        XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(new File(pptxFilePath)));

        for (XSLFSlideMaster master : ppt.getSlideMasters()) {
            for (XSLFSlideLayout layout : master.getSlideLayouts()) {
                // Iterates over an array copy because removeShape changes the layout's live shape
                // list, which would disturb an iterator over it.
                XSLFShape[] shapes = layout.getShapes().toArray(new XSLFShape[0]);
                for (XSLFShape shape : shapes) {
                    if (shape instanceof XSLFPictureShape) {
                        XSLFPictureShape pictureShape = (XSLFPictureShape) shape;
                        if (BACKGROUND_IMAGE_NAME.equals(pictureShape.getName())) {
                            layout.removeShape(shape);
                        }
                    }
                }
            }
        }

        FileInputStream is = new FileInputStream(new File(imagePath));
        // The picture data is added once and shared by every picture shape created below; it is
        // always declared PNG.
        XSLFPictureData pd = ppt.addPicture(is, PictureData.PictureType.PNG);
        Dimension pgsize = ppt.getPageSize();
        // The image's pixel width and height are used unchanged as the shape size, in the same
        // units as the page size from getPageSize.
        Dimension imageSize = getImageSize(pd);

        // Set only when a layout still holds a named picture after the removal pass; once set, the
        // method returns before writing, so nothing is saved.
        boolean hasBackgroundImage = false;
        for (XSLFSlideMaster master : ppt.getSlideMasters()) {
            for (XSLFSlideLayout layout : master.getSlideLayouts()) {
                for (XSLFShape shape : layout.getShapes()) {
                    if (!(shape instanceof XSLFPictureShape)) {
                        continue;
                    }
                    XSLFPictureShape pictureShape = (XSLFPictureShape) shape;
                    if (BACKGROUND_IMAGE_NAME.equals(pictureShape.getName())) {
                        hasBackgroundImage = true;
                        break;
                    }
                }

                // Example: on a 960x540 page, a 400x300 image gets x=(960-400)/2=280 and
                // y=(540-300)/2=120; a dimension at least as large as the page keeps offset 0, so
                // an oversized image starts at that edge and runs past the opposite one.
                if (!hasBackgroundImage) {
                    int x = 0;
                    if(imageSize.width<pgsize.width){
                        x = (pgsize.width - imageSize.width) / 2;
                    }
                    int y = 0;
                    if(imageSize.height<pgsize.height){
                        y = (pgsize.height - imageSize.height) / 2;
                    }
                    XSLFPictureShape pic = layout.createPicture(pd);
                    pic.setAnchor(new Rectangle(x, y, imageSize.width, imageSize.height));
                    pic.setName(BACKGROUND_IMAGE_NAME);
                }
            }
        }

        if (hasBackgroundImage) {
            return;
        }

        try (OutputStream fileOut = new FileOutputStream(pptxFilePath)) {
            ppt.write(fileOut);
        }
    }

    /**
     * Decodes the stored picture bytes with ImageIO to read the pixel dimensions;
     * try-with-resources closes the stream from the package part.
     */
    private static Dimension getImageSize(XSLFPictureData pictureData) throws IOException {
        try (InputStream is = pictureData.getPackagePart().getInputStream()) {
            BufferedImage image = ImageIO.read(is);
            return new Dimension(image.getWidth(), image.getHeight());
        }
    }

    /**
     * Same layout sweep as the first phase of addPptxBackgroundImage; the file is saved whether or
     * not any picture matched.
     */
    private static void removePptxBackgroundImages(String pptxFilePath) throws IOException, InvalidFormatException {
        XMLSlideShow ppt = new XMLSlideShow(new FileInputStream(new File(pptxFilePath)));

        for (XSLFSlideMaster master : ppt.getSlideMasters()) {
            for (XSLFSlideLayout layout : master.getSlideLayouts()) {
                XSLFShape[] shapes = layout.getShapes().toArray(new XSLFShape[0]);
                for (XSLFShape shape : shapes) {
                    if (shape instanceof XSLFPictureShape) {
                        XSLFPictureShape pictureShape = (XSLFPictureShape) shape;
                        if (BACKGROUND_IMAGE_NAME.equals(pictureShape.getName())) {
                            layout.removeShape(shape);
                        }
                    }
                }
            }
        }

        try (OutputStream fileOut = new FileOutputStream(pptxFilePath)) {
            ppt.write(fileOut);
        }
    }

    /**
     * Returns the text after the last dot, so 'a.b.pptx' gives 'pptx', and a trailing dot gives an
     * empty string.
     */
    private static String getFileExtension(String fileName) {
        int lastIndexOfDot = fileName.lastIndexOf('.');
        if (lastIndexOfDot == -1) {
            return "";
        }
        return fileName.substring(lastIndexOfDot + 1);
    }


    /**
     * Replaces XLSX backgrounds in two layers: on every sheet, drawing pictures with the shared
     * name and the worksheet picture element are cleared, then one image part is added to the
     * workbook and linked as each sheet's background. An IOException is printed and swallowed, so
     * main still reports its timing.
     */
    public static void addXlsxWaterMark(String filePath, String backgroundImagePath) {
        try (FileInputStream fis = new FileInputStream(filePath);
             XSSFWorkbook workbook = new XSSFWorkbook(fis)) {

            // 移除现有水印图片
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);
                if (sheet.getDrawingPatriarch() != null) {
                    XSSFDrawing drawing = sheet.getDrawingPatriarch();
                    Iterator<XSSFShape> shapeIterator = drawing.iterator();
                    while (shapeIterator.hasNext()) {
                        XSSFShape shape = shapeIterator.next();
                        if (shape instanceof XSSFPicture && BACKGROUND_IMAGE_NAME.equals(shape.getShapeName())) {
                            // The picture's DOM parent is its drawing anchor; removing the anchor
                            // from its own parent drops the whole placement from the drawing XML.
                            Node anchor = ((XSSFPicture) shape).getCTPicture().getDomNode().getParentNode();
                            anchor.getParentNode().removeChild(anchor); // 删除图片
                        }
                    }
                }

                // 删除 <picture> 标签（背景图片）
                if (sheet.getCTWorksheet().isSetPicture()) {
                    // Clears the sheet-level background reference so that the relationship added
                    // below is the only one the worksheet points to.
                    sheet.getCTWorksheet().unsetPicture();
                }
            }

            // 加载背景图片
            byte[] pictureData = getPictureData(backgroundImagePath);
            // addPicture returns the index of the new entry in the workbook's picture list, which
            // is used below to fetch the same part for every sheet.
            int pictureIdx = workbook.addPicture(pictureData, Workbook.PICTURE_TYPE_PNG); // 或 JPEG，根据图片类型

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet xssfSheet = workbook.getSheetAt(i);
                // 关联图片到当前工作表
                String rID = xssfSheet.addRelation(null, XSSFRelation.IMAGES, workbook.getAllPictures().get(pictureIdx)).getRelationship().getId();
                // Each sheet gets its own relationship to the shared image part, and the
                // relationship id is written into the worksheet's picture element, which makes it
                // the sheet background.
                xssfSheet.getCTWorksheet().addNewPicture().setId(rID);
            }

            // 保存工作簿
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                workbook.write(fos);
            }
            System.out.println("Background image added successfully to all sheets.");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into a buffer sized from File.length, using a single read call.
     */
    private static byte[] getPictureData(String backgroundImagePath) throws IOException {
        File file = new File(backgroundImagePath);
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);
            return bytes;
        }
    }


    /**
     * Clears the same two kinds of background as the first pass of addXlsxWaterMark and tracks
     * whether anything was removed, so the file is rewritten only when something changed.
     */
    public static void removeXlsxWaterMark(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath);
             XSSFWorkbook workbook = new XSSFWorkbook(fis)) {

            boolean backgroundRemoved = false; // 标记背景是否被移除

            // 遍历所有工作表，移除背景图片
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = workbook.getSheetAt(i);

                // 检查是否存在水印图片，并删除
                if (sheet.getDrawingPatriarch() != null) {
                    XSSFDrawing drawing = sheet.getDrawingPatriarch();
                    Iterator<XSSFShape> shapeIterator = drawing.iterator();
                    while (shapeIterator.hasNext()) {
                        XSSFShape shape = shapeIterator.next();
                        if (shape instanceof XSSFPicture && BACKGROUND_IMAGE_NAME.equals(shape.getShapeName())) {
                            Node anchor = ((XSSFPicture) shape).getCTPicture().getDomNode().getParentNode();
                            anchor.getParentNode().removeChild(anchor); // 删除图片
                            backgroundRemoved = true; // 标记背景已被移除
                        }
                    }
                }

                // 删除 <picture> 标签（工作表背景图片引用）
                if (sheet.getCTWorksheet().isSetPicture()) {
                    sheet.getCTWorksheet().unsetPicture();
                    backgroundRemoved = true; // 标记背景已被移除
                }
            }

            // 如果有背景图片被移除，保存工作簿
            if (backgroundRemoved) {
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    workbook.write(fos);
                }
                System.out.println("Background images removed successfully from all sheets.");
            } else {
                System.out.println("No background images found to remove.");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

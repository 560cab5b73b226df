/*
 * Writes an English lineup ticket into a Star ICommandBuilder from top to bottom. It prints the
 * store name, ticket number and guest count in large bold type, then a QR code that points at the
 * ticket's share page, then the date and time, then a footer.
 */
package io.snappy.common.service.print;

import com.starmicronics.starioextension.ICommandBuilder;

import io.snappy.common.model.Store;
import io.snappy.common.util.Utils;

import java.nio.charset.Charset;
import java.util.Date;

public class EnglishReceiptsImpl extends ILocalizeReceipts {

    @Override
    public void appendLineupData(ICommandBuilder builder, Store store, String code, int numGuests, int paperSize) {

        // All text is encoded as UTF-8 to match the UTF-8 code page selected next; the guest, date
        // and time labels use a full-width colon that takes more than one byte.
        Charset encoding = Charset.forName("UTF-8");

        builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

        builder.appendEmphasis(true);
        // appendMultiple scales text width and height by the two factors, so the store name prints
        // at double size and the number below it at triple size.
        builder.appendMultiple((store.getStoreName("en") + "\n").getBytes(encoding), 2, 2);
        // A line feed at double height adds vertical space without printing text.
        builder.appendMultipleHeight("\n".getBytes(encoding), 2);

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);

        builder.appendMultiple(("Number: " + code + "\n").getBytes(encoding), 3, 3);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);

        builder.appendMultiple(("Guests：" + numGuests + "\n").getBytes(encoding), 2,2);
        builder.appendEmphasis(false);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);

        builder.append("Please check in when your number is called\n".getBytes());

        builder.append("-----------------------------------------------\n".getBytes(encoding));

        builder.appendMultiple("Scan QR to check status\n".getBytes(encoding),2,2);
        // The QR payload is the share URL built from the store id and ticket code; store s1 and
        // code A12 give .../share/s1/A12, with model 2, error level Q and cell size 8.
        builder.appendQrCodeWithAlignment(("https://lineup.example/app/share/" + store.getStoreId() + "/" + code).getBytes(),
                ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.Q, 8, ICommandBuilder.AlignmentPosition.Center);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);

        builder.appendAlignment("Get in line ahead via Queuely next time\n".getBytes(encoding),ICommandBuilder.AlignmentPosition.Center);
        builder.appendAlignment("To avoid long wait\n".getBytes(encoding),ICommandBuilder.AlignmentPosition.Center);

        builder.append("-----------------------------------------------\n".getBytes(encoding));

        // The date and time lines are left-aligned; the centred lines that follow pass their
        // alignment on each call.
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append(("Date：" + Utils.getDateString(new Date()) + "\n").getBytes(encoding));
        builder.append(("Time：" + Utils.getTimeString(new Date(), null) + "\n").getBytes(encoding));

        builder.append("\n".getBytes(encoding));
        builder.appendAlignment("Lineup system is powered by Queuely\n".getBytes(encoding),ICommandBuilder.AlignmentPosition.Center);
        builder.appendMultipleHeight("\n".getBytes(encoding), 2);
    }
}
